/*
 * Serializable record of one picture: path, time added, name, bucket and an optional File, ordered
 * by time added.
 */
package com.norlenia.ubackup.bean;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.Serializable;

public class PictureInfo implements Comparable,Serializable{
    public String path;
    public long addTime;
    public String pictureName;
    public String buckName;
    public File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Prefers the file's last-modified time when a File is set and falls back to addTime
     * otherwise; compareTo ignores this and uses addTime alone.
     */
    public long getLastModify() {
        if(file != null)
            return file.lastModified();
        else
            return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    /**
     * Same rule as getLastModify: a set File's own name wins over the stored pictureName.
     */
    public String getPictureName() {
        if(file != null)
            return file.getName();
        else
            return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getBucketName() {
        return buckName;
    }

    public void setBucketName(String buckName) {
        this.buckName = buckName;
    }

    /**
     * Ascending by addTime; Long.compare cannot overflow the way a subtraction can. o must be a
     * PictureInfo.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return Long.compare(addTime, ((PictureInfo)o).addTime);
    }

    @Override
    public String toString() {
        return "PictureInfo{" +
                "path='" + path + '\'' +
                ", addTime=" + addTime +
                ", pictureName='" + pictureName + '\'' +
                ", buckName='" + buckName + '\'' +
                ", file=" + file +
                '}';
    }
}
