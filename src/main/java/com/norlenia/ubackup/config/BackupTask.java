/*
 * One backup found on storage, with its time string, name, folder and config path, plus a
 * selection flag; tasks sort newest first by parsing the time with the pattern
 * ConfigManager.packageBackupTask writes.
 */
package com.norlenia.ubackup.config;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BackupTask implements Serializable,Comparable<BackupTask>{
    /**
     * 备份时间
     */
    public String time;
    /**
     * 备份名称
     */
    public String name;
    /**
     * 备份路径
     */
    public String backupPath;

    /**
     * 配置文件绝对路径
     */
    public String configAbsolutePath;

    /**
     * 是否选中
     */
    public boolean isSelect;
    /**
     * Each task holds its own formatter; ConfigManager formats times with this same pattern, so
     * both must change together.
     */
    SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss",Locale.CHINA);




    // newer tasks sort first
    @Override
    public int compareTo(BackupTask backupTask) {
        int ret;

        // A task without a time sorts before any task that has one; two tasks without times
        // compare equal.
        if(backupTask != null && (this.time == null || this.time.isEmpty())) {
            return (backupTask.time == null || backupTask.time.isEmpty()) ? 0 : -1;
        }
        // A null argument, or one without a time, sorts before this task.
        if(backupTask == null || backupTask.time == null || backupTask.time.isEmpty()) {
            ret = 1;
            return  ret;
        }
        long cur;
        try {
            cur = simpleDataFormat.parse(this.time).getTime();
            long last = simpleDataFormat.parse(backupTask.time).getTime();
            // A later time gives a positive difference and -1: times one second apart give dif =
            // 1000, so the later task comes first.
            long dif = cur - last;
            if(dif > 0){
                ret = -1;
            } else if(dif < 0){
                ret = 1;
            } else{
                ret = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable time sorts before parsable ones; two unparsable times compare equal.
            ret = Boolean.compare(parses(this.time), parses(backupTask.time));
        }
        return ret;
    }

    private boolean parses(String t) {
        try {
            simpleDataFormat.parse(t);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
}
