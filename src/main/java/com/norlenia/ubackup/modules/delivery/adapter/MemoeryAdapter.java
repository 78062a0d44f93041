/*
 * Binds ExternalDiskInfo items into disk rows. Each row shows the disk name, a logo loaded through
 * Glide, and a capacity line. The capacity line gives total minus loaded memory as the used
 * amount, next to the total. Pocket devices also get an alternate background on the more icon.
 */
package com.norlenia.ubackup.modules.delivery.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ExternalDiskInfo;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;
import com.norlenia.ubackup.widget.recycleriew.BaseViewHolder;

public class MemoeryAdapter extends BaseRVAdapter<ExternalDiskInfo> {
    public MemoeryAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemViewId() {
        return R.layout.item_external_disk;
    }

    @Override
    protected void onBindViewHolder(BaseViewHolder baseViewHolder, final int position) {
        ExternalDiskInfo info = mDatas.get(position);
        baseViewHolder.setText(R.id.tv_disk_name, info.getDiskName());
        if (AppUtils.isPocketDevice()) {
            baseViewHolder.setImageBackground(R.id.iv_more, R.drawable.ic_more2);
        }
        Glide.with(mContext)
                .load(info.getLogoResId())
                .into((ImageView) baseViewHolder.getView(R.id.iv_disk_logo));

        // Zero total memory means no device was detected, so a fixed label replaces the sizes.
        // This branch also keeps the percentage calculation below from dividing by zero.
        if (info.getTotalMemory() != 0) {
            baseViewHolder.setText(R.id.tv_disk_capacity,
                    String.format("已使用%1$s / %2$s",
                            FileUtil.getFileSize(info.getTotalMemory() - info.getLoadedMemory()),
                            FileUtil.getFileSize(info.getTotalMemory())));

            // used percent
            int loadPercent = (int) ((info.getTotalMemory() - info.getLoadedMemory()) * 100 / info.getTotalMemory());
        } else {
            baseViewHolder.setText(R.id.tv_disk_capacity, "未检测到设备");
        }
    }
}
