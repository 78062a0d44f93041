/*
 * A list item that adds only the id of its group; every other field it prints, from title to file,
 * is inherited from BaseItemBean.
 */
package com.norlenia.ubackup.bean;

public class ChildItemBean extends BaseItemBean {
    private int groupId;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Prints groupId first, then the inherited item and picture fields.
     */
    @Override
    public String toString() {
        return "ChildItemBean{" +
                "groupId=" + groupId +
                "  title='" + title + '\'' +
                ", isChecked=" + isChecked +
                ", itemType=" + itemType +
                ", itemId=" + itemId +
                ", fileLastTime=" + fileLastTime +
                "  path='" + path + '\'' +
                ", addTime=" + addTime +
                ", pictureName='" + pictureName + '\'' +
                ", buckName='" + buckName + '\'' +
                ", file=" + file +
                '}';
    }
}
