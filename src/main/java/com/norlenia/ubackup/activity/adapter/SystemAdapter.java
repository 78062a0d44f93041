/*
 * Shows a checkable list of ApplicationBean rows for picking system-app data. Each row has a name
 * and an estimated backup time in minutes. Rows come from clear and addAll, which both rebind
 * every row. Binding copies the bean's check state into the row's checkbox, and the checkbox
 * listener writes any change back to the bean, so the beans keep the selection while views are
 * recycled. When a listener is set, each change is also reported to it.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description :系统应用adapter
 */
public class SystemAdapter extends RecyclerView.Adapter {
    private Context mContext = null;
    private List<ApplicationBean> applicationBeans = new ArrayList<>();
    private RecyclerOnItemClickListener mOnItemClickListener;

    /**
     * Only the context is kept, for inflating rows; the list starts empty.
     */
    public SystemAdapter(Context context, int backupTip) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the row is inflated without parent layout params.
        View v = View.inflate(mContext, R.layout.item_data_list, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ApplicationBean applicationBean = applicationBeans.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.icon.setVisibility(View.GONE);
        viewHolder.apkSize.setVisibility(View.GONE);
        viewHolder.childDivider.setVisibility(View.VISIBLE); //子view的divider一句需要显示
        viewHolder.name.setText(applicationBean.getName());
        // Cleared before setChecked because a recycled holder still carries the listener of the
        // row it last showed. That listener would write this state into the older bean and report
        // a change the user never made.
        viewHolder.checkbox.setOnCheckedChangeListener(null);
        viewHolder.checkbox.setChecked(applicationBean.isCheck());

        // The estimate is the data size divided by 60, plus 1, rounded down, with 1 as the floor.
        // For example, 150 gives 2.5 + 1 = 3.5, shown as 3 minutes; 60 gives 2; and 30 falls below
        // 1 and shows 1.
        if ((applicationBean.getDataSize() / 60.0) < 1.0) {
            viewHolder.backupTimeTx.setText("预估时间：1分钟");
        } else {
            viewHolder.backupTimeTx.setText("预估时间：" + (int) (applicationBean.getDataSize() / 60.0 + 1) + "分钟");
        }
        // The whole row is made tappable only when a listener is already set at bind time.
        if (mOnItemClickListener != null) {
            //为ViewHolder添加点击事件回调
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling fires the checkbox listener, which updates the bean and reports the
                    // click once. position is the index at bind time. It stays current because the
                    // list changes only through clear and addAll, which rebind every row.
                    viewHolder.checkbox.setChecked(!viewHolder.checkbox.isChecked());
                }
            });
        }
        // Attached after setChecked, so showing the stored state does not fire it.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeping the state in the bean lets a later bind restore it in this or any
                // recycled row.
                applicationBean.setCheck(isChecked);
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(viewHolder, applicationBean, position);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return applicationBeans.size();
    }

    /**
     * Looks up each row view once per holder, so binding does not search the view tree.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ZeusisCheckbox checkbox;
        private ImageView icon;
        private TextView name;
        private TextView backupTimeTx;
        private TextView apkSize;
        private View childDivider;
        private TextView dataSize;

        public ViewHolder(View itemView) {
            super(itemView);
            checkbox = (ZeusisCheckbox) itemView.findViewById(R.id.checkbox);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            backupTimeTx = (TextView) itemView.findViewById(R.id.backupTimeTx);
            apkSize = (TextView) itemView.findViewById(R.id.apkSize);
            childDivider = itemView.findViewById(R.id.child_divider);
            dataSize = (TextView) itemView.findViewById(R.id.dataSize);
        }
    }


    public void clear() {
        applicationBeans.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without removing existing rows or duplicates; call clear first to replace the list.
     */
    public void addAll(List<ApplicationBean> applicationBeanList) {
        applicationBeans.addAll(applicationBeanList);
        notifyDataSetChanged();
    }


    /**
     * The row-tap handler is attached only when a bind sees this set, so rows bound earlier need a
     * rebind to become tappable. Their checkbox changes are reported as soon as it is set.
     */
    public void setOnItemClickListener(RecyclerOnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
