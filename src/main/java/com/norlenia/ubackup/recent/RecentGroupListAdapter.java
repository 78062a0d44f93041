/*
 * Shows recent-file groups in a RecyclerView, one row per GroupItemBean, and tracks which groups
 * are checked. getItemViewType returns the group's item type, and onCreateViewHolder maps 1 to a
 * LinearLayoutHolder whose nested RecentFileListAdapter lists files and 3 to a GridLayoutHolder
 * whose nested RecentGalleryAdapter shows thumbnails. updateData must run before binding, since it
 * fills selectMap with one false flag per position, which the checkbox code reads and toggles. A
 * long press in either nested adapter switches everything to EDIT through setStatus and both
 * adapters' static status fields, and group checks reach the RecentFragment as file additions or
 * removals.
 */
package com.norlenia.ubackup.recent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.music.AudioPreview;
import com.norlenia.ubackup.recent.viewholder.GridLayoutHolder;
import com.norlenia.ubackup.recent.viewholder.LinearLayoutHolder;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.ToastUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 分类显示 最近传输文件
 */
public class RecentGroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private GridLayoutManager layoutManager;
    public static final int DELIVERY_MODE = 550;
    public static final int SELECTED_MODE = 411;

    /**
     * NORMAL hides the group checkboxes and EDIT shows them; status starts NORMAL and changes only
     * through setStatus.
     */
    public static final int NORMAL = 74;

    public static final int EDIT = 486;

    /**
     * Set by checkSelectedAll, cleared when a group is unchecked, and flipped by selectedAll,
     * which uses it to choose between checking and clearing every group.
     */
    private boolean isSelectedAll = false;
    private int mode = SELECTED_MODE;

    public FileListAdapter fileListAdapter;
    private int status = NORMAL;

    private Context mContext;
    private List<GroupItemBean> mDatas;
    /**
     * Selection flag per adapter position, keyed 0 to count minus 1 by initMap; binding and the
     * loops below unbox these values, so every position needs an entry.
     */
    private Map<Integer,Boolean> selectMap;

    public interface OnItemClickListener {
        void OnClick(int pos, File f);
        void OnLongClick();

    }
    private RecentFragment mFragment;
    private OnItemClickListener listener;

    public RecentGroupListAdapter(Context context,int pMode) {
        this.mContext = context;
        this.mDatas = new ArrayList<>();
        this.selectMap = new HashMap<>();
        this.mode = pMode;
    }
    /**
     * Sets mFragment, which the click handlers, long-press handlers and getSelectedFiles call
     * directly; only setStatus and selectedAll check it for null.
     */
    public RecentGroupListAdapter(Context context,RecentFragment fragment,int pMode) {
        this.mContext = context;
        this.mFragment = fragment;
        this.mDatas = new ArrayList<>();
        this.selectMap = new HashMap<>();
        this.mode = pMode;
    }


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same item_group layout; only the holder class differs, 1
        // giving the list holder and 3 the grid holder, each handed the fragment.
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        RecyclerView.ViewHolder holder = null;
        View v = mInflater.inflate(R.layout.item_group, parent, false);
        switch (viewType){
            case 1:
                holder = new LinearLayoutHolder(v,mFragment);
                break;
            case 3:
                holder = new GridLayoutHolder(v,mFragment);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof GridLayoutHolder){
            final GridLayoutHolder gridHolder = (GridLayoutHolder) holder;
            //绑定数据
            gridHolder.bindData(mDatas.get(position));
            gridHolder.tvGroup.setText(mDatas.get(position).getName());
            gridHolder.ivGroupImg.setBackground(AppUtils.getDrawable(mDatas.get(position).getHeadView()));
            gridHolder.tvGroupSize.setText(mDatas.get(position).getChilds().size()+"项");
            gridHolder.tvFileLastTime.setText(DateTimeUtil.stampToMonthDay(mDatas.get(position).getFileLastTime()));


            // The nested gallery gets this group's child list on every bind, so a recycled holder
            // shows the current group.
            gridHolder.getAdapter().update(mDatas.get(position).getChilds());

            final RecentGalleryAdapter adapter  = gridHolder.getAdapter();
            // Tapping a thumbnail opens GPreviewBuilder from the fragment over the nested
            // adapter's gallery list, starting at the tapped index with a numeric indicator.
            adapter.setListener(new BaseRVAdapter.OnItemClickListener<ChildItemBean>() {
                @Override
                public void OnClick(int pos, ChildItemBean data) {

                    /***
                     * 浏览图片
                     */
                    GPreviewBuilder.from(mFragment)
                            .setData(adapter.getGalleryViewInfoList())
                            .setCurrentIndex(pos)
                            .setType(GPreviewBuilder.IndicatorType.Number)
                            .start();

                }

                @Override
                public void OnLongClick(int position, ChildItemBean data) {
                    //开启编辑模式
                    adapter.setStatus(EDIT);
                    // Static field, so every RecentFileListAdapter enters EDIT along with this
                    // gallery; setStatus then rebinds all groups so their checkboxes appear, and
                    // the fragment is told to enter selection.
                    RecentFileListAdapter.status = EDIT;
                    setStatus(EDIT);
                    mFragment.select();
                }
            });

            // Overwritten below by the selectMap flag, so the flag decides the box's state.
            gridHolder.cbGroup.setChecked(mDatas.get(position).isChecked());
            if (status == NORMAL) {
                gridHolder.cbGroup.setVisibility(View.GONE);
            } else if (status == EDIT) {
                gridHolder.cbGroup.setVisibility(View.VISIBLE);
                /**
                 * 口袋接口
                 */
                if(AppUtils.isPocketDevice()){
                    // setButtonTintList exists only from Lollipop, hence the version check; the
                    // tint is applied only on pocket devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gridHolder.cbGroup.setButtonTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colorBackgroundTint)));
                    }
                }
            }
            gridHolder.cbGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the group flag: unchecking removes the group's files from the
                    // fragment's selection, clears isSelectedAll and clears the nested selection;
                    // checking adds the files, rechecks whether all groups are set and selects
                    // every nested item. Either way the nested adapter refreshes afterwards.
                    if (selectMap.get(position)) {
                        selectMap.put(position, false);
                        mFragment.rmSelectedFiles(mDatas.get(position).getChilds());
                        isSelectedAll = false;
                        gridHolder.cbGroup.setChecked(false);
                        adapter.resetSelectMap();
                    } else {
                        selectMap.put(position, true);
                        checkSelectedAll();
                        gridHolder.cbGroup.setChecked(true);
                        mFragment.addSelectedFiles( mDatas.get(position).getChilds());
                        adapter.selectAllMap();
                    }
                    adapter.update();
                }
            });

            gridHolder.cbGroup.setChecked(selectMap.get(position));

            // The expand button shows only when a grid group has more than 8 children; the list
            // layout uses more than 4.
            gridHolder.btnMore.setVisibility(mDatas.get(position).getChilds().size() > 8 ? View.VISIBLE : View.GONE);

            gridHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label text is the expand state: while it reads "更多" a press expands and
                    // swaps in "收起" with the close icon, otherwise it collapses and restores both.
                    if (gridHolder.tvMore.getText().equals("更多")) {
                        gridHolder.getAdapter().setExpand();

                        gridHolder.tvMore.setText("收起");
                        gridHolder.ivMore.setBackground(mContext.getResources().getDrawable(R.drawable.iv_close));
                    } else {
                        gridHolder.getAdapter().setClose();

                        gridHolder.tvMore.setText("更多");
                        gridHolder.ivMore.setBackground(mContext.getResources().getDrawable(R.drawable.iv_expand));

                    }
                }
            });



        }else if(holder instanceof LinearLayoutHolder){
            final LinearLayoutHolder linearHolder = (LinearLayoutHolder)holder;
            linearHolder.bindData(mDatas.get(position));
            linearHolder.tvGroup.setText(mDatas.get(position).getName());
            linearHolder.ivGroupImg.setBackground(AppUtils.getDrawable(mDatas.get(position).getHeadView()));
            linearHolder.tvGroupSize.setText(mDatas.get(position).getChilds().size()+"项");
            linearHolder.tvFileLastTime.setText(DateTimeUtil.stampToMonthDay(mDatas.get(position).getFileLastTime()));

            final RecentFileListAdapter adapter = linearHolder.getAdapter();

            // The nested list gets this group's files on every bind.
            adapter.updateData(mDatas.get(position).getChilds());

            adapter.setListener(new RecentFileListAdapter.OnItemClickListener() {
                @Override
                public void OnClick(int pos, File f) {
                    // Directories are ignored; for files the type checks below choose the MIME
                    // type and viewer.
                    if (!f.isDirectory()) {
                        Intent intent = new Intent();
                        // 设置intent Action属性
                        intent.setAction(Intent.ACTION_VIEW);
                        // 获取文件file的MIME类型
                        if (FileFilterUtil.isMusicFile(f)) {//音乐文件
                            Uri uri = Uri.fromFile(f);
                            intent.setDataAndType(uri, "audio/*");
                            /**
                             * 口袋接口
                             */
                            if(AppUtils.isPocketDevice()){
                                intent.setClass(mContext, AudioPreview.class);
                            }


                        } else if (FileFilterUtil.isBooksFile(f)) {//书籍文件
                            // Books are opened as plain text in a new task.
                            intent.setDataAndType(Uri.fromFile(f), "text/plain");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            intent.setDataAndType(Uri.fromFile(f), FileFilterUtil.getMimeType(f));
                        }
                        // When no activity handles the intent, the exception is caught and a toast
                        // reports it instead of crashing.
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            ToastUtils.showToast("没有找到应用打开");
                        }
                    }
                }

                @Override
                public void OnLongClick() {
                    adapter.setStatus(EDIT);
                    // Mirrors the grid long press: the static gallery status makes all thumbnail
                    // adapters enter EDIT too.
                    RecentGalleryAdapter.status = EDIT;
                    setStatus(EDIT);
                    mFragment.select();
                }
            });

            linearHolder.cbGroup.setChecked(mDatas.get(position).isChecked());
            if (status == NORMAL) {
                linearHolder.cbGroup.setVisibility(View.GONE);
            } else if (status == EDIT) {
                linearHolder.cbGroup.setVisibility(View.VISIBLE);
                if(AppUtils.isPocketDevice()){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        linearHolder.cbGroup.setButtonTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colorBackgroundTint)));
                    }
                }
            }

            linearHolder.cbGroup.setChecked(selectMap.get(position));

            linearHolder.btnMore.setVisibility(mDatas.get(position).getChilds().size()>4?View.VISIBLE:View.GONE);

            linearHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linearHolder.tvMore.getText().equals("更多")) {

                        linearHolder.getAdapter().setExpand();

                        linearHolder.tvMore.setText("收起");
                        linearHolder.ivMore.setBackground(mContext.getResources().getDrawable(R.drawable.iv_close));
                    } else {
                        linearHolder.getAdapter().setClose();

                        linearHolder.tvMore.setText("更多");
                        linearHolder.ivMore.setBackground(mContext.getResources().getDrawable(R.drawable.iv_expand));

                    }
                }
            });
            // Same toggle as the grid checkbox, applied to the nested file list adapter.
            linearHolder.cbGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMap.get(position)) {
                        selectMap.put(position, false);
                        mFragment.rmSelectedFiles(mDatas.get(position).getChilds());
                        isSelectedAll = false;
                        linearHolder.cbGroup.setChecked(false);
                        adapter.resetSelectMap();
                    } else {
                        selectMap.put(position, true);
                        checkSelectedAll();
                        linearHolder.cbGroup.setChecked(true);
                        mFragment.addSelectedFiles( mDatas.get(position).getChilds());
                        adapter.selectAllMap();
                    }
                    adapter.update();
                }
            });

        }

    }

    /**
     * Scans keys 0 to size minus 1, relying on initMap's contiguous keys; the first false flag
     * leaves isSelectedAll false and stops. Example: {0:true, 1:false} gives false, {0:true,
     * 1:true} gives true.
     */
    private void checkSelectedAll() {
        for (int i = 0; i < selectMap.size(); i++) {
            if (!selectMap.get(i)) {
                isSelectedAll = false;
                return;
            }
        }

        isSelectedAll = true;
    }



    public Map<Integer,Boolean> getSelectMap(){
        return selectMap;
    }

    /**
     * Returns the checked groups in position order by reading mDatas at each checked index, so
     * mDatas and selectMap must cover the same positions.
     */
    public List<GroupItemBean> getSelectedFile() {
        List<GroupItemBean> selectedFileList = new ArrayList<>();
        for (int i = 0; i < selectMap.size(); i++) {
            if (selectMap.get(i)){
                selectedFileList.add(mDatas.get(i));
            }
        }
        return selectedFileList;
    }


    /**
     * Rebinds every row so checkbox visibility follows the new status; the fragment title is set
     * with 1 on every status change.
     */
    public void setStatus(int status) {
        this.status = status;
        if(mFragment!=null){
            mFragment.setTvTitle(1);
        }
        notifyDataSetChanged();
    }

    public int getStatus() {
        return this.status;
    }


    /**
     * With no flags stored it returns false and changes nothing. Otherwise, if not all are
     * selected, every flag becomes true and the title gets the count, else every flag becomes
     * false and the title gets 0. Example: three unchecked groups give three true flags, title 3
     * and a return of true.
     */
    public boolean selectedAll() {
        if(selectMap.size()==0)
            return false;
        if (!isSelectedAll) {
            for (int i = 0; i < selectMap.size(); i++)
                selectMap.put(i, true);
            if(mFragment!=null){
                mFragment.setTvTitle(selectMap.size());
            }

        } else {
            for (int i = 0; i < selectMap.size(); i++)
                selectMap.put(i, false);
            if(mFragment!=null){
                mFragment.setTvTitle(0);

            }
        }
        isSelectedAll = !isSelectedAll;
        notifyDataSetChanged();
        return isSelectedAll;
    }


    @Override
    public int getItemViewType(int position) {
        // The group's type from RecentGroupData.getGroupDatas, 1 or 3, which onCreateViewHolder
        // turns into the holder class.
        return mDatas.get(position).getItemType();
    }


    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    /**
     * Keeps view references looked up once by ID from the item view.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView tvFileName;
        TextView tvFileLastTime;
        TextView tvFileSize;
        ImageView ivFileImg;
        ImageView ivGroupImg;
        CheckBox cbSelect;

        TextView tvGroupSize;
        TextView tvGroupName;
        RecyclerView mRvGallery;
        public FileViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = (TextView) itemView.findViewById(R.id.tv_file_size);
            ivFileImg = (ImageView) itemView.findViewById(R.id.iv_file_img);
            ivGroupImg = (ImageView) itemView.findViewById(R.id.iv_group_img);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cb_select);
            tvGroupSize = (TextView)itemView.findViewById(R.id.tv_group_size);
            tvGroupName = (TextView)itemView.findViewById(R.id.tv_group_name);
            mRvGallery = (RecyclerView)itemView.findViewById(R.id.recycler_view);

        }
    }
    /**
     * A null list is ignored and the old data kept; otherwise the given list is used as is, all
     * flags reset to false and every row rebinds.
     */
    public void updateData(List<GroupItemBean> datas) {
        if(datas!=null) {
            mDatas = datas;
            initMap();
            notifyDataSetChanged();
        }
    }
    /**
     * Clears the flags, then adds false for each position 0 to size minus 1; with no data the map
     * stays empty, which makes selectedAll return false.
     */
    public void initMap(){
        selectMap.clear();
        if(mDatas.size()==0)
            return;
        for(int i = 0;i<mDatas.size();i++){
            selectMap.put(i,false);
        }
    }
    /**
     * The selected files are kept by the fragment, which the checkbox handlers feed through
     * addSelectedFiles and rmSelectedFiles.
     */
    public List<File> getSelectedFiles(){
        return mFragment.getSelectedFile();
    }
}
