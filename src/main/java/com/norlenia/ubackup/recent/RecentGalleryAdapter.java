/*
 * Binds image thumbnails of recent files into a grid, loading each path with Glide, and keeps
 * per-position checkbox state in selectMap while mirroring each change into the owning
 * RecentFragment's selection list. Edit mode is a static status shared by every instance and by
 * RecentFragment, entered by a long press or setStatus; in normal mode each bind clears the map.
 * update replaces the data, rebuilds the map from the fragment's selection and rebuilds the
 * GalleryViewInfo list. More than eight items are shown only after setExpand.
 */
package com.norlenia.ubackup.recent;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;
import com.norlenia.ubackup.widget.recycleriew.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentGalleryAdapter extends BaseRVAdapter<ChildItemBean> {

    public RecentFragment mFragment;
    public static final int NORMAL = 74;
    public static final int EDIT = 486;
    /**
     * Static, so changing it on one adapter or from the fragment affects all; a direct assignment
     * redraws nothing until the next notifyDataSetChanged.
     */
    public static int status = NORMAL;
    private boolean mOpen = false;
    private Map<Integer, Boolean> selectMap = new HashMap<>();//用来存放图片的选中情况
    /**
     * One entry per data item, same index as mDatas, rebuilt on each non-null update.
     */
    private List<GalleryViewInfo> galleryViewInfoList = new ArrayList<>();

    public RecentGalleryAdapter(Context mContext, RecentFragment fragment) {
        super(mContext);
        mFragment = fragment;
    }


    public List<GalleryViewInfo> getGalleryViewInfoList() {
        return galleryViewInfoList;
    }


    @Override
    protected int getItemViewId() {
        return AppUtils.isPocketDevice() ? R.layout.item_gallery_recent : R.layout.item_gallery;
    }

    @Override
    protected void onBindViewHolder(final BaseViewHolder baseViewHolder, final int position) {
        Glide.with(mContext)
                .load(mDatas.get(position).getPath())
                .into(((ImageView) baseViewHolder.getView(R.id.iv_img)));
        try {
            // The map may hold fewer entries than bound positions before initMap runs. A missing
            // key unboxes null, and that exception is caught.
            if (selectMap.size() > position) {
                // Applies the stored check state to the recycled checkbox so it does not keep
                // another position's state.
                baseViewHolder.setChecked(R.id.cb_select, selectMap.get(position));
            }
        } catch (NullPointerException e) {
            Log.e("nimei", "NullPointerException =" + e);
        }
        // Edit mode shows the checkbox; the tint needs API 21, where setButtonTintList was added,
        // and is applied on pocket devices only.
        if (status == EDIT) {
            baseViewHolder.setViewVisibility(R.id.cb_select, View.VISIBLE);
            if (AppUtils.isPocketDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((CheckBox) baseViewHolder.getView(R.id.cb_select))
                        .setButtonTintList(
                                ColorStateList.valueOf(
                                        AppUtils.getColor(R.color.colorBackgroundTint)));
            }
        } else {
            baseViewHolder.setViewVisibility(R.id.cb_select, View.GONE);
            // Every bind in normal mode clears all map entries, but the fragment's selection list
            // is left as it is.
            resetSelectMap();
        }

        // The position is fixed at bind time; a toggle flips the map entry and adds or removes the
        // same file in the fragment.
        baseViewHolder.getView(R.id.cb_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMap.get(position)) {
                    selectMap.put(position, false);
                    baseViewHolder.setChecked(R.id.cb_select, false);
                    mFragment.rmSelectedFile(mDatas.get(position).getFile());
                } else {
                    selectMap.put(position, true);
                    baseViewHolder.setChecked(R.id.cb_select, true);
                    mFragment.addSelectedFile(mDatas.get(position).getFile());
                }
            }
        });

        baseViewHolder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode tapping the image toggles the checkbox by clicking it; otherwise
                // the item goes to the listener.
                if (status == EDIT) {
                    baseViewHolder.getView(R.id.cb_select).performClick();
                } else {
                    listener.OnClick(position, mDatas.get(position));
                }
            }
        });

        baseViewHolder.setOnLongClickListener(R.id.iv_img, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Outside edit mode a long press sets the static status, checks this item and adds
                // its file; it returns true to consume the press, and in edit mode it changes
                // nothing.
                if (status != EDIT) {
                    status = EDIT;
                    selectMap.put(position, true);
                    listener.OnLongClick(position, mDatas.get(position));
                    mFragment.addSelectedFile(mDatas.get(position).getFile());
                    baseViewHolder.setChecked(R.id.cb_select, true);
                }
                return true;
            }
        });
    }

    public void setStatus(int status) {
        // Besides setting the shared status, rebinds every visible item so checkboxes show or
        // hide.
        RecentGalleryAdapter.status = status;
        notifyDataSetChanged();
    }

    /**
     * Includes every item's path, also those beyond the eight shown while collapsed.
     */
    public ArrayList<String> getAllPicturePath() {
        ArrayList<String> allPath = new ArrayList<>();
        for (int i = 0; i < mDatas.size(); i++) {
            allPath.add(mDatas.get(i).getPath());
        }
        return allPath;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void update(List<ChildItemBean> mDatas) {
        if (mDatas != null) {
            // A null list keeps the current data and map and only redraws.
            this.mDatas = mDatas;
            initMap();
            initViewInfo();
        }
        notifyDataSetChanged();
    }

    public void update() {
        notifyDataSetChanged();
    }

    private void initViewInfo() {
        galleryViewInfoList.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            GalleryViewInfo galleryViewInfo = new GalleryViewInfo(mDatas.get(i).getPath());
            galleryViewInfoList.add(galleryViewInfo);
        }
    }

    public void initMap() {
        // Fills keys 0..n-1, checked only if the fragment still holds that file in its selection.
        selectMap.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            selectMap.put(i, mFragment.getSelectedFile().contains(mDatas.get(i).getFile()));
        }
    }

    public void selectAllMap() {
        // Relies on the keys 0..n-1 that initMap fills; it neither updates the fragment's list nor
        // redraws.
        if (selectMap != null && selectMap.size() != 0) {
            for (int i = 0; i < selectMap.size(); i++) {
                selectMap.put(i, true);
            }
        }
    }

    public void resetSelectMap() {
        if (selectMap != null && selectMap.size() != 0) {
            for (int i = 0; i < selectMap.size(); i++) {
                selectMap.put(i, false);
            }
        }
    }

    public List<File> getSelectedFile() {
        // Built from the map, not from the fragment's list; with map {0: true, 1: false, 2: true}
        // it returns the files of items 0 and 2.
        List<File> selectedFileList = new ArrayList<File>();
        for (int i = 0; i < selectMap.size(); i++) {
            if (selectMap.get(i)) {
                selectedFileList.add(mDatas.get(i).getFile());
            }
        }
        return selectedFileList;
    }

    @Override
    public int getItemCount() {
        int count;
        // Caps the grid at eight until expanded, e.g. 12 items show 8 closed and 12 open; 5 items
        // always show 5.
        if (mDatas != null && mDatas.size() != 0) {
            if (mDatas.size() > 8) {
                count = mOpen ? mDatas.size() : 8;
            } else {
                count = mDatas.size();
            }
        } else {
            count = 0;
        }
        return count;
    }

    public void setExpand() {
        // Expands to the full list and redraws; setClose returns to the cap of eight.
        mOpen = true;
        notifyDataSetChanged();
    }

    public void setClose() {
        mOpen = false;
        notifyDataSetChanged();
    }

}
