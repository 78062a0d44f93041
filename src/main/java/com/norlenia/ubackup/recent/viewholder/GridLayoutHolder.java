/*
 * Holds one group row of the recent list. The constructor looks up the header views: name, size,
 * time, checkbox, image and the more button. It also wires a nested RecyclerView that shows the
 * group's items in a four-column grid, through a RecentGalleryAdapter tied to the given fragment.
 * The adapter is created once per holder and exposed through getAdapter for code outside the
 * holder. bindData only stores the bean that the click handler reads.
 */
package com.norlenia.ubackup.recent.viewholder;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.recent.RecentGalleryAdapter;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.SpaceItemDecoration;
import com.norlenia.ubackup.util.ToastUtils;

public class GridLayoutHolder extends RecyclerView.ViewHolder {

    public TextView             tvGroup;
    public TextView             tvFileLastTime;
    public CheckBox             cbGroup;
    public RelativeLayout       llGroup;
    public RecyclerView         mRvGallery;
    public LinearLayout         btnMore;
    public ImageView            ivMore;
    public TextView             tvMore;
    public TextView             tvGroupSize;
    public ImageView            ivGroupImg;
    private GroupItemBean       bean;
    private RecentGalleryAdapter adapter;
    private GridLayoutManager   layoutManager;

    public GridLayoutHolder(View itemView, RecentFragment mFrament) {
        super(itemView);
        tvGroup = (TextView) itemView.findViewById(R.id.tv_group_name);
        tvGroupSize = (TextView) itemView.findViewById(R.id.tv_group_size);
        cbGroup = (CheckBox) itemView.findViewById(R.id.cb_select);
        llGroup = (RelativeLayout) itemView.findViewById(R.id.ll_group);
        tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
        mRvGallery = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        btnMore = (LinearLayout) itemView.findViewById(R.id.btn_more);
        ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        tvMore = (TextView) itemView.findViewById(R.id.tv_more);
        ivGroupImg=(ImageView) itemView.findViewById(R.id.iv_group_img);
        // Created per holder, not per bind, so a recycled holder reuses the same adapter instance
        // across binds.
        adapter = new RecentGalleryAdapter(AppUtils.getContext(), mFrament);
        // Four spans means items fill rows of four: a group of 10 items takes three rows (4, 4,
        // 2).
        layoutManager = new GridLayoutManager(AppUtils.getContext(), 4);
        mRvGallery.setLayoutManager(layoutManager);
        mRvGallery.addItemDecoration(new SpaceItemDecoration(3,4));//设置item间距
        mRvGallery.setAdapter(adapter);

        // Returning true consumes the long press, so no click or context menu follows it on the
        // header.
        llGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    public RecentGalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Only stores the bean and updates no views; the OnClickListener below reads the group name
     * from this field.
     */
    public void bindData(GroupItemBean bean) {
        this.bean = bean;
    }

    /**
     * Shows a toast with the bound group's name when the view with id ll_group is clicked; any
     * other view id falls through the switch with no action.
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
