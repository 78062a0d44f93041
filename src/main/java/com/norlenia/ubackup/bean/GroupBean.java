/*
 * Holds one group of the expandable app list: its label, its child ApplicationBean entries and the
 * group's own check flag. Both counts are computed from the children list on each call, and a null
 * list counts as zero. The group flag is stored separately and is never derived from the
 * children's flags.
 */
package com.norlenia.ubackup.bean;

import java.util.List;

/**
 * One group of an expandable backup or restore list: a label, its apps and the group check box.
 */
public class GroupBean {
    private String label;
    private List<ApplicationBean> children;
    private boolean isCheck;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<ApplicationBean> getChildren() {
        return children;
    }

    public void setChildren(List<ApplicationBean> children) {
        this.children = children;
    }

    public int getChildrenCount() {
        return children == null ? 0 : children.size();
    }

    public int getChildrenSelectedCount() {
        int count = 0;
        if (children != null) {
            for (ApplicationBean child : children) {
                if (child.isCheck()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
}
