/*
 * Holds update details, the download address and the version text, readable only through getters.
 */
package com.norlenia.ubackup.bean;

/**
 * 应用更新信息, version 形如 "1.2.3"
 */
public class AppInfo {
    private String downUrl;
    private String version;

    public String getDownUrl() {
        return downUrl;
    }

    public String getVersion() {
        return version;
    }
}
