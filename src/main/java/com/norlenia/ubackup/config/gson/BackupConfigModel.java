/*
 * Plain data holder with public fields describing one backup: its name, time, target device,
 * folder, versions and device type, plus one entry per backed-up app. The nested item class
 * carries each app's APK path, size and MD5, icon path and optional data archive path.
 */
package com.norlenia.ubackup.config.gson;

import java.util.List;

/**
 * 备份配置文件的实体类
 */
public class BackupConfigModel {
    /**
     * 备份名称
     */
    public String name;
    /**
     * 备份时间
     */
    public String time;
    /**
     * 目标设备
     */
    public String device;
    /**
     * 备份目录
     */
    public String bakFolder;
    /**
     * 系统版本
     */
    public String osVersion;
    /**
     * 备份版本
     */
    public int bakVersion;
    /** 设备类型 */
    public int carriergType;
    /**
     * 备份的应用数据
     */
    public List<BackupConfigItemModel> packages;

    /**
     * One backed-up app; bakAppDataPath stays null when only the APK was saved, so callers must
     * check it before restoring data.
     */
    public static class BackupConfigItemModel {
        /**
         * 应用的包名
         */
        public String packageName;
        /**
         * 备份的应用apk格式文件 全路径
         */
        public String bakFile;
        /**
         * apk文件的大小 单位 byte
         */
        public double pkgSize;
        /**
         * apk文件的md5值
         */
        public String pkgMd5;
        /**
         * 应用的icon图片全路径
         */
        public String iconPath;
        /**
         * 备份的数据大小  单位 byte
         */
        public double dataSize;
        /**
         * 备份的数据文件路径，如果没有备份就为null
         */
        public String bakAppDataPath;
        /**
         * 待定的
         */
        public int id;

        /**
         * Lists every field except id, so two items differing only in id print the same.
         */
        @Override
        public String toString() {
            return "BackupConfigItemModel{" +
                    "packageName='" + packageName + '\'' +
                    ", bakFile='" + bakFile + '\'' +
                    ", pkgSize=" + pkgSize +
                    ", pkgMd5='" + pkgMd5 + '\'' +
                    ", iconPath='" + iconPath + '\'' +
                    ", dataSize=" + dataSize +
                    ", bakAppDataPath='" + bakAppDataPath + '\'' +
                    '}';
        }
    }
}
