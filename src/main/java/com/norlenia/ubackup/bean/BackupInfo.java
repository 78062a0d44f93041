/*
 * Holds one backup's time and size as two longs, with plain getters and setters and no checks on
 * their values.
 */
package com.norlenia.ubackup.bean;

public class BackupInfo {

    /**
     * 备份时间
     */
    private long backupTime;

    /**
     * 备份大小
     */
    private long backupSize;


    public long getBackupTime() {
        return backupTime;
    }

    public void setBackupTime(long backupTime) {
        this.backupTime = backupTime;
    }

    public long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(long backupSize) {
        this.backupSize = backupSize;
    }
}
