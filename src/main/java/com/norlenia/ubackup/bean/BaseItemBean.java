/*
 * Adds list-row state to PictureInfo: a display name, a checked flag, the row kind, an id and a
 * last-modified time.
 */
package com.norlenia.ubackup.bean;

/**
 * Common part of the recent-file groups and their items. The file fields come from PictureInfo.
 * itemType: 0 group, 1 file, 3 picture.
 */
public class BaseItemBean extends PictureInfo {
    protected String title;
    /**
     * Starts false, so new rows are unselected until setChecked is called.
     */
    protected boolean isChecked;
    protected int itemType;
    protected int itemId;
    protected long fileLastTime;

    /**
     * getName and setName read and write the title field, so a row's name and its title are one
     * value.
     */
    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public long getFileLastTime() {
        return fileLastTime;
    }

    public void setFileLastTime(long fileLastTime) {
        this.fileLastTime = fileLastTime;
    }
}
