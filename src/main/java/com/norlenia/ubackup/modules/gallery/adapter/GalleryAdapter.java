/*
 * Shows a flat list of PictureInfo thumbnails in one of two modes, NORMAL or EDIT. update stores
 * the data, sets every position to unchecked, and rebuilds a parallel list of GalleryViewInfo for
 * the preview. In NORMAL, a tap goes to listener.OnClick. A long press switches to EDIT, checks
 * that picture, and calls listener.OnLongClick. In EDIT, a tap toggles the picture's checkbox.
 * getSelectedFile returns the file of every checked position.
 */
package com.norlenia.ubackup.modules.gallery.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.bean.PictureInfo;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;
import com.norlenia.ubackup.widget.recycleriew.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseRVAdapter<PictureInfo> {

    /**
     * The two mode values are only compared with each other for equality. TimeGalleryAdapter uses
     * the same values.
     */
    public static final int NORMAL = 74;
    public static final int EDIT = 486;
    private int status = NORMAL;

    /**
     * Keys are the positions 0 to n-1, all added by initMap. Binding and getSelectedFile look
     * entries up by position, so initMap has to run after each data change, as update does.
     */
    private Map<Integer, Boolean> selectMap = new HashMap<>();
    private List<GalleryViewInfo> galleryViewInfoList = new ArrayList<>();

    public GalleryAdapter(Context mContext) {
        super(mContext);
    }

    public List<GalleryViewInfo> getGalleryViewInfoList() {
        return galleryViewInfoList;
    }

    @Override
    protected int getItemViewId() {
        return R.layout.item_gallery;
    }

    @Override
    protected void onBindViewHolder(final BaseViewHolder baseViewHolder, final int position) {
        Glide.with(mContext).load(mDatas.get(position).getPath()).into((ImageView) baseViewHolder.getView(R.id.iv_img));
        // Check state comes from the map on every bind, because a recycled holder still shows the
        // previous item's state.
        baseViewHolder.setChecked(R.id.cb_select, selectMap.get(position));
        if (status == EDIT) {
            baseViewHolder.setViewVisibility(R.id.cb_select, View.VISIBLE);
        } else {
            baseViewHolder.setViewVisibility(R.id.cb_select, View.GONE);
        }
        // Flips the map entry and the visible box together, so the two stay in sync.
        baseViewHolder.getView(R.id.cb_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMap.get(position)) {
                    selectMap.put(position, false);
                    baseViewHolder.setChecked(R.id.cb_select, false);
                } else {
                    selectMap.put(position, true);
                    baseViewHolder.setChecked(R.id.cb_select, true);
                }
            }
        });
        baseViewHolder.setOnClickListener(R.id.iv_img, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == EDIT) {
                    // In edit mode a tap on the image is sent through the checkbox's click
                    // listener, so toggling happens in one place.
                    baseViewHolder.getView(R.id.cb_select).performClick();
                } else {
                    listener.OnClick(position, mDatas.get(position));
                }
            }
        });
        baseViewHolder.setOnLongClickListener(R.id.iv_img, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (status != EDIT) {
                    // setStatus redraws all rows so the checkboxes appear. The map entry set next
                    // is read when the rows are rebound.
                    setStatus(EDIT);
                    selectMap.put(position, true);
                    listener.OnLongClick(position, mDatas.get(position));
                    baseViewHolder.setChecked(R.id.cb_select, true);
                }
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
    }

    /**
     * adapter对外方法-切换编辑模式
     */
    public void setStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }

    /**
     * adapter对外方法-get所有照片路径
     */
    public ArrayList<String> getAllPicturePath() {
        ArrayList<String> allPath = new ArrayList<>();
        for (int i = 0; i < mDatas.size(); i++) {
            allPath.add(mDatas.get(i).getPath());
        }
        return allPath;
    }

    /**
     * adapter对外方法-获取状态
     */
    public int getStatus() {
        return status;
    }

    @Override
    public void update(List<PictureInfo> mDatas) {
        // A null list keeps the current data and selection but still redraws.
        if (mDatas != null) {
            this.mDatas = mDatas;
            initMap();
            initViewInfo();
        }
        notifyDataSetChanged();
    }

    /**
     * 初始化预览界面数据
     */
    private void initViewInfo() {
        // Rebuilt from scratch, so preview entry i is always picture i of mDatas.
        galleryViewInfoList.clear();
        for (int i = 0; i < mDatas.size(); i++) {
            GalleryViewInfo galleryViewInfo = new GalleryViewInfo(mDatas.get(i).getPath());
            galleryViewInfoList.add(galleryViewInfo);
        }
    }

    /**
     * adapter对外方法-初始化选择map
     */
    public void initMap() {
        selectMap.clear();
        if (mDatas.size() != 0) {
            for (int i = 0; i < mDatas.size(); i++) {
                selectMap.put(i, false);
            }
        }
    }

    /**
     * adapter对外方法-获取所有选中项
     */
    public List<File> getSelectedFile() {
        List<File> selectedFileList = new ArrayList<>();
        // With three pictures and only the second checked, the map is {0:false, 1:true, 2:false}
        // and the result holds just mDatas.get(1).getFile().
        for (int i = 0; i < selectMap.size(); i++) {
            if (selectMap.get(i))
                selectedFileList.add(mDatas.get(i).getFile());
        }
        return selectedFileList;
    }

}
