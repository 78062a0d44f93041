/*
 * Shows pictures grouped by date. Each row is one date string from mDatas, and its pictures come
 * from pictureMap and are inflated into an AutoWrapLinearLayout as fixed-size square thumbnails.
 * Selection is keyed by file path rather than position, so check marks follow each picture across
 * row rebinding. NORMAL and EDIT work as in GalleryAdapter: a long press starts edit mode, and
 * taps in edit mode toggle a checkbox. A tap in normal mode fills galleryViewInfoList with that
 * date's pictures and calls the inner item listener with the row position and the picture's index.
 */
package com.norlenia.ubackup.modules.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.bean.PictureInfo;
import com.norlenia.ubackup.widget.AutoWrapLinearLayout;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;
import com.norlenia.ubackup.widget.recycleriew.BaseViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeGalleryAdapter extends BaseRVAdapter<String> {

    public static final int NORMAL = 74;
    public static final int EDIT = 486;
    private int status = NORMAL;

    /**
     * Every date in mDatas needs an entry here, because showPicture looks up each bound row's
     * date.
     */
    private Map<String, List<PictureInfo>> pictureMap;
    private ArrayList<String> allpath = new ArrayList<>();
    /**
     * Keyed by picture path. A path listed under two dates shares one check state.
     */
    private Map<String, Boolean> selectMap = new HashMap<>();
    private List<GalleryViewInfo> galleryViewInfoList = new ArrayList<>();
    private OnItemClickListener OnInnerItemListener;

    public TimeGalleryAdapter(Context mContext) {
        super(mContext);
    }

    public List<GalleryViewInfo> getGalleryViewInfoList() {
        return galleryViewInfoList;
    }

    @Override
    protected int getItemViewId() {
        return R.layout.item_time_gallery;
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder baseViewHolder, final int position) {
        final String date = mDatas.get(position);
        ((TextView) baseViewHolder.getView(R.id.tv_time)).setText(date);
        AutoWrapLinearLayout autoWrapLinearLayout = (AutoWrapLinearLayout) baseViewHolder.getView(R.id.auto_wrap_layout);
        showPicture(autoWrapLinearLayout, date, position);
    }

    private void showPicture(AutoWrapLinearLayout autoWrapLinearLayout, final String date, final int position) {
        // A recycled row still holds the previous date's thumbnails, so they are removed before
        // the new ones are added.
        autoWrapLinearLayout.removeAllViews();
        final List<PictureInfo> pictureInfoList = pictureMap.get(date);
        for (int i = 0; i < pictureInfoList.size(); i++) {
            final int finalI = i;
            // Inflated without a parent, so the size comes from the LayoutParams given to addView
            // below.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_gallery, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.iv_img);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            Glide.with(mContext).load(pictureInfoList.get(i).getPath()).into(imageView);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_select);
            if (status == EDIT) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            // Expects initMap to have added every path. This sets each box from its path's entry.
            checkBox.setChecked(selectMap.get(pictureInfoList.get(finalI).getPath()));
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (status != EDIT) {
                        // The entry is set before setStatus redraws the rows, so the pressed
                        // picture shows as checked. The inherited listener gets 0 and null rather
                        // than the picture, so it only learns that edit mode began.
                        selectMap.put(pictureInfoList.get(finalI).getPath(), true);
                        setStatus(EDIT);
                        if (listener != null)
                            listener.OnLongClick(0, null);
                    }
                    return true;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (status == EDIT) {
                        checkBox.performClick();
                    } else {
                        // The preview list now holds only this date's pictures, so finalI indexes
                        // straight into it. The fragment reads this same list.
                        setViewInfoList(pictureInfoList);
                        if (OnInnerItemListener != null)
                            OnInnerItemListener.OnInnerItemClick(position, finalI, galleryViewInfoList);
                    }
                }
            });
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the path's map entry and the box together.
                    if (selectMap.get(pictureInfoList.get(finalI).getPath())) {
                        selectMap.put(pictureInfoList.get(finalI).getPath(), false);
                        checkBox.setChecked(false);
                    } else {
                        selectMap.put(pictureInfoList.get(finalI).getPath(), true);
                        checkBox.setChecked(true);
                    }
                }
            });
            // Width and height both use the y370 dimension, so each thumbnail is a square of that
            // many pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.y370), mContext.getResources().getDimensionPixelSize(R.dimen.y370));
            autoWrapLinearLayout.addView(view, params);
        }
    }

    /**
     * 更新数据
     */
    private void setViewInfoList(List<PictureInfo> pictureInfoList) {
        // Entries are added in the same order as the thumbnails in the row, which the fragment
        // relies on when matching bounds by index.
        this.galleryViewInfoList.clear();
        for (int i = 0; i < pictureInfoList.size(); i++) {
            galleryViewInfoList.add(new GalleryViewInfo(pictureInfoList.get(i).getPath()));
        }
    }

    /**
     * adapter对外方法-内部点击事件
     */
    public void setOnInnerItemListener(OnItemClickListener onInnerItemListener) {
        OnInnerItemListener = onInnerItemListener;
    }

    public interface OnItemClickListener {
        void OnInnerItemClick(int timePosition, int itemPosition, List<GalleryViewInfo> galleryViewInfoList);
    }

    /**
     * adapter对外方法-获取状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * adapter对外方法-切换编辑模式
     */
    public void setStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }

    /**
     * 更新数据
     */
    public void update(List<String> mDatas, Map<String, List<PictureInfo>> pictureMap) {
        this.mDatas = mDatas;
        this.pictureMap = pictureMap;
        initMap();
        notifyDataSetChanged();
    }

    /**
     * adapter对外方法-初始化选择map
     */
    public void initMap() {
        // Every path in every date list is reset to unchecked.
        selectMap.clear();
        for (List<PictureInfo> dataList : pictureMap.values()) {
            for (PictureInfo pictureInfo : dataList) {
                allpath.add(pictureInfo.getPath());
                selectMap.put(pictureInfo.getPath(), false);
            }
        }
    }

    /**
     * adapter对外方法-获取所有选中项
     */
    public List<File> getSelectedFile() {
        List<File> selectedFileList = new ArrayList<>();
        // HashMap keys come back in no fixed order, so the returned files need not follow the
        // on-screen order.
        Iterator iterator = selectMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (selectMap.get(key))
                selectedFileList.add(new File(key));
        }
        return selectedFileList;
    }

}
