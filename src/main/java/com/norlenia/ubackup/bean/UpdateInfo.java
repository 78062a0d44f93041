/*
 * Version data from the update server: a list of Table entries, each exposing only its version
 * number string.
 */
package com.norlenia.ubackup.bean;

import java.util.List;

/**
 * 升级服务器返回的版本信息
 */
public class UpdateInfo {
    private List<Table> table;

    public List<Table> getTable() {
        return table;
    }

    public static class Table {
        private String versionNumber;

        public String getVersionNumber() {
            return versionNumber;
        }
    }
}
