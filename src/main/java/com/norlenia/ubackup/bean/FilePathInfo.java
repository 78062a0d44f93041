/*
 * Public-field record of one selectable path with its type, root directory and display name.
 */
package com.norlenia.ubackup.bean;

public class FilePathInfo {
    public String filePath;
    public boolean isCheck;
    public int filePathType;
    public String rootDirectory;
    public String filePathName;
}
