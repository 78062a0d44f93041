/*
 * Serializable state of one download task, identified by a URL that is fixed at construction.
 * ResponseProgressBody keeps progress and total current while bytes arrive, and a resumed download
 * starts counting from the stored progress.
 */
package com.norlenia.ubackup.download.downloadmanager;

import java.io.Serializable;

/**
 * 下载任务信息, downloadState 取 DownloadFileManager.DOWNLOAD_STATE_*
 */
public class DownloadFileInfo implements Serializable {
    private String url;
    /**
     * Defaults to an empty string rather than null.
     */
    private String targetUrl = "";//保存路径
    private String fileName;
    private int downloadState;
    private long progress;
    /**
     * Has only a setter; -1 means the response gave no content length.
     */
    private long total;

    public DownloadFileInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
