/*
 * Holds one group row with a name, a checkbox, a last-time label and a nested RecyclerView. It
 * creates no layout manager or adapter for that inner list. Long presses on the header are
 * consumed. Taps on the header show a toast with the name of the bean last passed to bindData.
 */
package com.norlenia.ubackup.recent.viewholder;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.recent.RecentGalleryAdapter;
import com.norlenia.ubackup.util.ToastUtils;

public class GroupViewHolder extends RecyclerView.ViewHolder {

    public TextView tvGroup;
    public CheckBox cbGroup;
    public RelativeLayout llGroup;
    public RecyclerView mRvGallery;
    public TextView tvFileLastTime;
    private GroupItemBean bean;
    private RecentGalleryAdapter adapter;
    private GridLayoutManager layoutManager;

    public GroupViewHolder(View itemView, RecentFragment mFragment) {
        super(itemView);
        tvGroup = (TextView) itemView.findViewById(R.id.tv_group_name);
        cbGroup = (CheckBox) itemView.findViewById(R.id.cb_select);
        llGroup = (RelativeLayout) itemView.findViewById(R.id.ll_group);
        tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
        mRvGallery = (RecyclerView) itemView.findViewById(R.id.recycler_view);

        // Returning true consumes the long press, so the click listener set next does not also
        // fire for it.
        llGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The listener switches on the view id, so it reacts here because llGroup carries the id
        // ll_group.
        llGroup.setOnClickListener(new OnClickListener());

    }

    public RecentGalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Replaced on each bind. It must be called before the header can be tapped, since the toast
     * reads the group name from this field.
     */
    public void bindData(GroupItemBean bean) {
        this.bean = bean;
    }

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
