package com.norlenia.ubackup.bean;

import java.util.List;

/**
 * A group of recent files; headView is the drawable id of the group icon.
 */
public class GroupItemBean extends BaseItemBean {
    private int headView;
    private List<ChildItemBean> childs;

    public int getHeadView() {
        return headView;
    }

    public void setHeadView(int headView) {
        this.headView = headView;
    }

    public List<ChildItemBean> getChilds() {
        return childs;
    }

    public void setChilds(List<ChildItemBean> childs) {
        this.childs = childs;
    }
}
