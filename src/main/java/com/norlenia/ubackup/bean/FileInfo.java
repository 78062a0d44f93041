/*
 * Pairs a file's name with its path; both are set only in the constructor and read through
 * getters.
 */
package com.norlenia.ubackup.bean;

/**
 * 文件备份项：文件名与绝对路径
 */
public class FileInfo {

    private String fileName;
    private String filePath;

    public FileInfo(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
