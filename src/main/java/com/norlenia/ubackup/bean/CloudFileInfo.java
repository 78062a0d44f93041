/*
 * A serializable record of one cloud file; percent is the only field with a setter, and every
 * other field is read-only here.
 */
package com.norlenia.ubackup.bean;

import java.io.Serializable;

/**
 * 云盘文件信息, createTime 为毫秒时间戳, dockerSize 为字节数, dockerPath 为文件的下载地址
 */
public class CloudFileInfo implements Serializable {
    private long id;
    private String fileName;
    private long dockerSize;
    private long createTime;
    private String dockerPath;
    private int percent;//本地下载进度

    public long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDockerSize() {
        return dockerSize;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDockerPath() {
        return dockerPath;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Stores the value as given, with no check that it lies between 0 and 100.
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }
}
