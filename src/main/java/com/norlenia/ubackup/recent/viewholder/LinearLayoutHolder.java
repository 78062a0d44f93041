/*
 * Holds one group row whose nested RecyclerView lists the group's files vertically. The list uses
 * a RecentFileListAdapter created in SELECTED_MODE for the given fragment. The constructor looks
 * up the header views (name, size, time, checkbox, image, more button), wires the inner list once
 * and consumes long presses on the header. getAdapter exposes the inner adapter to callers.
 * bindData only stores the bean, which the OnClickListener uses for its toast.
 */
package com.norlenia.ubackup.recent.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.recent.RecentFileListAdapter;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.ToastUtils;

public class LinearLayoutHolder extends RecyclerView.ViewHolder {

    public TextView                 tvGroup;
    public CheckBox                 cbGroup;
    public RelativeLayout           llGroup;
    public RecyclerView             mRvGallery;
    public TextView                 tvFileLastTime;
    public TextView                 tvGroupSize;
    public ImageView                ivGroupImg;
    public LinearLayout             btnMore;
    public ImageView                ivMore;
    public TextView                 tvMore;
    private GroupItemBean           bean;
    private RecentFileListAdapter   adapter;
    private LinearLayoutManager     layoutManager;

    public LinearLayoutHolder(View itemView, RecentFragment mFragment) {
        super(itemView);
        tvGroup = (TextView) itemView.findViewById(R.id.tv_group_name);
        tvGroupSize = (TextView) itemView.findViewById(R.id.tv_group_size);
        cbGroup = (CheckBox) itemView.findViewById(R.id.cb_select);
        llGroup = (RelativeLayout) itemView.findViewById(R.id.ll_group);
        tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
        mRvGallery = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        ivGroupImg=(ImageView) itemView.findViewById(R.id.iv_group_img);
        btnMore = (LinearLayout) itemView.findViewById(R.id.btn_more);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        tvMore = (TextView) itemView.findViewById(R.id.tv_more);
        // Built once per holder with SELECTED_MODE, so every group shown in this holder uses that
        // mode, and a recycled holder keeps the same adapter.
        adapter = new RecentFileListAdapter(AppUtils.getContext(), mFragment, RecentFileListAdapter.SELECTED_MODE);
        layoutManager = new LinearLayoutManager(AppUtils.getContext());
        // Vertical orientation gives each file its own full-width row, unlike the four-column grid
        // used by GridLayoutHolder.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvGallery.setLayoutManager(layoutManager);
        mRvGallery.setAdapter(adapter);


        // Returning true marks the long press as handled, so no click or context menu follows it.
        llGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    public RecentFileListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Only keeps the bean and updates no views; the click toast reads the group name from this
     * field.
     */
    public void bindData(GroupItemBean bean) {
        this.bean = bean;
    }

    /**
     * Shows a toast with the bound group's name for a click on ll_group; other view ids are
     * ignored.
     */
    private class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ll_group:
                    ToastUtils.showToast(bean.getName() + " is clicked.");
                    break;
            }
        }
    }

}
