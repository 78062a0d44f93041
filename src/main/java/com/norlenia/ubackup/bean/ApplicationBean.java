/*
 * Mutable holder for one application taking part in a backup or restore: where its backup lives,
 * which package and version it is, its sizes, and list state such as selection and progress.
 * ConfigManager.create copies the package name, sizes, backup file, data path and carrier type of
 * each bean into a config entry, and ConfigManager.parse builds beans back from those entries.
 */
package com.norlenia.ubackup.bean;

import android.graphics.drawable.Drawable;

public class ApplicationBean {
    /**
     * Relative to the suggested storage root; ConfigManager prefixes that root and appends
     * config.json with nothing between them, and destroy removes the whole folder when this path
     * contains /backup/data.
     */
    private String backupRootPath;
    /**
     * Full path of the backup file; create drops config entries that repeat it, and destroy
     * deletes just this file when the path contains /backup/app.
     */
    private String backupAbsoluteFile;
    /**
     * ConfigManager.parse sets this to the same recorded file as backupAbsoluteFile.
     */
    private String recoverAbsoluteFile;
    private Drawable icon;
    private String name;
    private String packageName;
    private String version;
    private int versionCode;
    private double size;
    private boolean isCheck;

    //恢复百分比
    private int percent;
    //data数据的大小
    private double dataSize;

    private String backupAppDataPath;
    /**
     * Copied to and from the config's carrier type; create uses the value of the first non-null
     * bean for the whole config.
     */
    public int carrierType;
    /**
     * Not written to the config and not printed by toString.
     */
    private int dataCount;

    public String getBackupRootPath() {
        return backupRootPath;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setBackupRootPath(String backupRootPath) {
        this.backupRootPath = backupRootPath;
    }

    public String getBackupAbsoluteFile() {
        return backupAbsoluteFile;
    }



    public void setBackupAbsoluteFile(String backupAbsoluteFile) {
        this.backupAbsoluteFile = backupAbsoluteFile;
    }

    public String getRecoverAbsoluteFile() {
        return recoverAbsoluteFile;
    }

    public void setRecoverAbsoluteFile(String recoverAbsoluteFile) {
        this.recoverAbsoluteFile = recoverAbsoluteFile;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setDataSize(double dataSize) {
        this.dataSize = dataSize;
    }

    public double getDataSize() {
        return dataSize;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public String getBackupAppDataPath() {
        return backupAppDataPath;
    }

    public void setBackupAppDataPath(String backupAppDataPath) {
        this.backupAppDataPath = backupAppDataPath;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "ApplicationBean{" +
                "backupRootPath='" + backupRootPath + '\'' +
                ", backupAbsoluteFile='" + backupAbsoluteFile + '\'' +
                ", recoverAbsoluteFile='" + recoverAbsoluteFile + '\'' +
                ", icon=" + icon +
                ", name='" + name + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version='" + version + '\'' +
                ", versionCode=" + versionCode +
                ", size=" + size +
                ", isCheck=" + isCheck +
                ", percent=" + percent +
                ", dataSize=" + dataSize +
                ", backupAppDataPath='" + backupAppDataPath + '\'' +
                ", carrierType=" + carrierType +
                '}';
    }
}
