/*
 * RecyclerView adapter that lists FilePathInfo destinations, each with a checkbox bound to its
 * isCheck flag. The first time an item is bound it is checked, and mDefaulted records that so
 * later rebinds keep the user's choice. Tapping a row of type 3 toggles its checkbox; a row of any
 * other type is passed to the click listener. Checkbox changes are written back to the item.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class DestinationChoiceAdapter extends RecyclerView.Adapter {
    private List<FilePathInfo> root = new ArrayList<>();
    private RecyclerOnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * Compares by identity, so items that are equal by equals are still tracked one by one.
     * Entries are never removed, so items from earlier lists stay in the set too.
     */
    private final Set<FilePathInfo> mDefaulted = Collections.newSetFromMap(new IdentityHashMap<FilePathInfo, Boolean>());
    public DestinationChoiceAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Pocket devices get the black row layout.
        if (!AppUtils.isPocketDevice())
            view = LayoutInflater.from(mContext).inflate(R.layout.item_filepath_list, parent, false);
        else
            view = LayoutInflater.from(mContext).inflate(R.layout.item_filepath_list_black, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder)holder;
        final FilePathInfo filePathInfo = root.get(position);
        viewHolder.filePath.setText(root.get(position).filePath);
        viewHolder.filePathName.setText(root.get(position).filePathName);
        // The row click handler is attached only if a listener was set before this bind; without
        // one, type-3 rows toggle only through the checkbox itself.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 3 rows toggle here instead of calling the listener; setChecked also
                    // fires the change listener below, which writes the same value.
                    if (filePathInfo.filePathType != 3) {
                        mOnItemClickListener.onItemClick(viewHolder, filePathInfo, position);
                    } else {
                        filePathInfo.isCheck = !filePathInfo.isCheck;
                        viewHolder.checkbox.setChecked(filePathInfo.isCheck);
                    }
                }
            });
        }
        // Replaced before the setChecked call below, so a recycled holder's old listener cannot
        // write this row's state into the item it showed before.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filePathInfo.isCheck = isChecked;
            }
        });
        // The first bind of an item marks it checked; later binds keep the current choice.
        if (mDefaulted.add(filePathInfo)) {
            filePathInfo.isCheck = true;
        }
        viewHolder.checkbox.setChecked(filePathInfo.isCheck);
    }

    @Override
    public int getItemCount() {
        return root.size();
    }

    public void updateData(List<FilePathInfo> filePathInfoList) {
        // The list is stored by reference, and mDefaulted still holds the items already bound, so
        // an item passed in again is not checked a second time.
        root = filePathInfoList;
        notifyDataSetChanged();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ZeusisCheckbox checkbox;
        private TextView filePathName;
        private TextView filePath;
        public ViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
            filePathName = itemView.findViewById(R.id.filePathName);
            filePath = itemView.findViewById(R.id.filePath);
        }
    }

    public void setOnItemClickListener(RecyclerOnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

}
