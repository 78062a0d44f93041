/*
 * Builds and queries the grouped lists of recently transferred files. getGroupDatas walks
 * BaseApplication.mRecentFileList once and puts each file into the group whose name
 * FileUtil.getGroupName gives, so every group's item ID equals its list index. getGroupDatas2 and
 * getParseDatas instead load a saved list through SaveDate. The remaining helpers search and
 * extend a flat BaseItemBean list in which groups have type 0 and children type 1, matching the
 * two by item ID.
 */
package com.norlenia.ubackup.recent;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.BaseItemBean;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.cache.SaveDate;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentGroupData {

    /**
     * Loads the list stored under the key "GroupItemBean" through SaveDate; any of the three
     * caught exceptions is printed and leaves the result null, so callers must handle null.
     */
    public static List<GroupItemBean> getGroupDatas2() {

        List<GroupItemBean> mGroupItemBeans = null;
        try {
            mGroupItemBeans = SaveDate.getData(AppUtils.getContext(), "GroupItemBean", 1);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return mGroupItemBeans;
    }

    /**
     * 最近传输文件List
     */
    public static List<GroupItemBean> getGroupDatas() {
        // Stays null when the recent list is null or empty, so callers get null rather than an
        // empty list.
        List<GroupItemBean> mGroupItemBeans = null;
        List<File> pFiles = BaseApplication.mRecentFileList;
        /**
         * 分组
         */
        if (pFiles != null && pFiles.size() != 0) {
            mGroupItemBeans = new ArrayList<>();
            // Files are handled in list order, so groups appear in the order their first file is
            // met and children keep their files' order.
            for (int i=0;i<pFiles.size();i++){
                boolean isGroup = false;
                if(mGroupItemBeans.size()!=0){
                    // Linear search by group name; the first match takes the file and break ends
                    // the search. Example: three files whose group names are X, X, Y give group 0
                    // (X) with two children and group 1 (Y) with one.
                    for (GroupItemBean mGroupItemBean : mGroupItemBeans) {
                        if(mGroupItemBean.getName().equals(FileUtil.getGroupName(pFiles.get(i)))){
                            ChildItemBean childItemBean = new ChildItemBean();
                            childItemBean.setName(pFiles.get(i).getName());
                            childItemBean.setFile(pFiles.get(i));
                            childItemBean.setPath(pFiles.get(i).getPath());
                            childItemBean.setPictureName(pFiles.get(i).getName());
                            childItemBean.setBucketName(pFiles.get(i).getParentFile().getName());
                            childItemBean.setChecked(false);
                            if (FileFilterUtil.isPictureFile(pFiles.get(i)))
                                childItemBean.setItemType(3);
                            else
                                childItemBean.setItemType(1);
                            // A child carries its group's item ID as both group ID and item ID,
                            // which is how getChildList finds a group's children in a flat list.
                            childItemBean.setGroupId(mGroupItemBean.getItemId());
                            childItemBean.setItemId(mGroupItemBean.getItemId());
                            List<ChildItemBean> childItemBeans = mGroupItemBean.getChilds();
                            childItemBeans.add(childItemBean);
                            mGroupItemBean.setChilds(childItemBeans);
                            // Writing back at index getItemId works because each group's ID was
                            // the list size when it was added, so ID and index stay equal; the
                            // slot already holds this same object.
                            mGroupItemBeans.set(mGroupItemBean.getItemId(),mGroupItemBean);
                            isGroup = true;
                            break;
                        }
                    }
                }
                if(!isGroup){
                    GroupItemBean mGroupItemBean = new GroupItemBean();
                    // The ID is the current count, which is the index the group gets from the add
                    // below: the first group gets 0, the second 1.
                    mGroupItemBean.setItemId(mGroupItemBeans.size());
                    // The group's type comes from the file that opens it, 3 for a picture and 1
                    // otherwise, and later files do not change it; RecentGroupListAdapter uses
                    // this type to choose a grid or list layout.
                    if (FileFilterUtil.isPictureFile(pFiles.get(i)))
                        mGroupItemBean.setItemType(3);
                    else
                        mGroupItemBean.setItemType(1);
                    mGroupItemBean.setName(FileUtil.getGroupName(pFiles.get(i)));
                    mGroupItemBean.setHeadView(FileUtil.getHeadView(pFiles.get(i)));
                    // The group's time is the parent folder's last-modified time, not the file's
                    // own.
                    mGroupItemBean.setFileLastTime(pFiles.get(i).getParentFile().lastModified());
                    mGroupItemBean.setChecked(false);
                    // List Group ChildItemBean
                    List<ChildItemBean> childItemBeans = new ArrayList<>();
                    ChildItemBean childItemBean = new ChildItemBean();
                    childItemBean.setName(pFiles.get(i).getName());
                    childItemBean.setFile(pFiles.get(i));
                    childItemBean.setPath(pFiles.get(i).getPath());
                    childItemBean.setPictureName(pFiles.get(i).getName());
                    childItemBean.setBucketName(pFiles.get(i).getParentFile().getName());
                    childItemBean.setChecked(false);
                    if (FileFilterUtil.isPictureFile(pFiles.get(i)))
                        childItemBean.setItemType(3);
                    else
                        childItemBean.setItemType(1);
                    childItemBean.setGroupId(mGroupItemBean.getItemId());
                    childItemBean.setItemId(mGroupItemBean.getItemId());
                    childItemBeans.add(childItemBean);
                    mGroupItemBean.setChilds(childItemBeans);
                    mGroupItemBeans.add(mGroupItemBean);
                }
            }
        }
        return mGroupItemBeans;
    }

    public static List<GroupItemBean> getParseDatas() {
        return getGroupDatas2();
    }

    /**
     * 拿组Bean中的文件List
     */
    public static List<ChildItemBean> getChildList(List<BaseItemBean> pBaseItemBeans, int pos) {
        // Collects every type-1 item whose item ID equals that of the item at pos, which must be a
        // valid index; items of type 3 are left out.
        List<ChildItemBean> childItemBeans = new ArrayList<>();
        for (BaseItemBean mBaseItemBean : pBaseItemBeans) {
            if (mBaseItemBean.getItemId() == pBaseItemBeans.get(pos).getItemId() && mBaseItemBean.getItemType() == 1)
                childItemBeans.add((ChildItemBean) mBaseItemBean);
        }
        return childItemBeans;
    }

    /**
     * 返回组Bean
     */
    public static GroupItemBean getGroupBean(List<BaseItemBean> pBaseItemBeans, int pGroupId) {
        // Returns the first type-0 item with this ID, or null; groups built by getGroupDatas carry
        // type 1 or 3 and are not found here.
        GroupItemBean mGroupItemBean = null;
        for (BaseItemBean mBaseItemBean : pBaseItemBeans) {
            if (mBaseItemBean.getItemType() == 0
                    && mBaseItemBean.getItemId() == pGroupId){
                mGroupItemBean = (GroupItemBean) mBaseItemBean;
                break;
            }
        }
        return mGroupItemBean;
    }
    /**
     * 返回组Position
     */
    public static int getGroupPosition(List<BaseItemBean> pBaseItemBeans, int pGroupId) {
        // Starts at 0, so a missing group and a group at index 0 both return 0.
        int pos = 0;
        for (int i=0;i<pBaseItemBeans.size();i++) {
            if (pBaseItemBeans.get(i).getItemType() == 0
                    && pBaseItemBeans.get(i).getItemId() == pGroupId){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * 获取组数据
     */
    public static GroupItemBean newGroupItem(int pCount) {
        // Builds an empty type-0 group with ID pCount, named "Group: " plus pCount; pCount 2 gives
        // "Group: 2".
        List<ChildItemBean> pChildItemBeans = new ArrayList<>();
        GroupItemBean groupItemBean = new GroupItemBean();
        //GroupItemBean 位置
        groupItemBean.setItemId(pCount);
        //GroupItemBean 类型
        groupItemBean.setItemType(0);
        //GroupItemBean 名称
        groupItemBean.setName("Group: " + pCount);
        //GroupItemBean 中的 ChildItemBean
        groupItemBean.setChilds(pChildItemBeans);

        groupItemBean.setChecked(false);
        return groupItemBean;
    }

    public static ChildItemBean newChildItem(List<BaseItemBean> pBaseItemBeans,int pGroupCount, int pChildCount) {
        // The child is appended to the type-0 group with ID pGroupCount only when one is found,
        // and is returned either way.
        GroupItemBean groupItemBean = getGroupBean(pBaseItemBeans,pGroupCount);
        ChildItemBean childItemBean = new ChildItemBean();
        //ChildItemBean 标志
        childItemBean.setGroupId(pGroupCount);
        //ChildItemBean 位置
        childItemBean.setItemId(pGroupCount);
        //ChildItemBean 类型
        childItemBean.setItemType(1);
        //ChildItemBean 名称
        childItemBean.setName("group: " + pGroupCount + " child: " + pChildCount);
        childItemBean.setChecked(false);
        if (groupItemBean!=null) {
            groupItemBean.getChilds().add(childItemBean);
        }
        return childItemBean;
    }

}
