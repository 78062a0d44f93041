/*
 * Read-only capacity pair; both sizes stay strings, so callers must parse them.
 */
package com.norlenia.ubackup.bean;

/**
 * 云盘容量, 两个值都是十进制字节数
 */
public class MeasureSpaceInfo {
    private String totalSpace;
    private String usedSpace;

    public String getTotalSpace() {
        return totalSpace;
    }

    public String getUsedSpace() {
        return usedSpace;
    }
}
