/*
 * Reports one task's progress as the amount loaded out of the total.
 */
package com.norlenia.ubackup.download;

public class DownloadEvent {
    public int taskId;
    public long loaded;
    public long total;

    public DownloadEvent(int taskId, long loaded, long total) {
        this.taskId = taskId;
        this.loaded = loaded;
        this.total = total;
    }
}
