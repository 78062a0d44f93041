/*
 * Lists file path entries, each with a checkbox, and picks one of two row layouts by
 * AppUtils.isPocketDevice. Each checkbox mirrors FilePathInfo.isCheck, except that type-3 entries
 * show a name only and are always drawn checked. Tapping the row flips the checkbox, whose change
 * listener stores the new state on the entry and reports the row to the registered
 * RecyclerOnItemClickListener. Data arrives through clear and addAll, and each call redraws the
 * list.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.widget.checkbox.ZeusisCheckbox;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件路径选择界面adapter
 */
public class FilePathChoiceAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<FilePathInfo> filePathInfos = new ArrayList<>();
    private RecyclerOnItemClickListener mOnItemClickListener;

    public FilePathChoiceAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Pocket devices get the alternate row layout; both are expected to hold the same view
        // ids.
        if (!AppUtils.isPocketDevice())
            v = View.inflate(mContext, R.layout.item_filepath_list, null);
        else
            v = View.inflate(mContext, R.layout.item_filepath_list_black, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final FilePathInfo filePathInfo = filePathInfos.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Clearing the old listener before setChecked stops a recycled holder from reporting the
        // previous row while it is being rebound.
        viewHolder.checkbox.setOnCheckedChangeListener(null);
        // Type 3 rows are checked and shown without a path, whatever isCheck holds; binding does
        // not write isCheck back.
        if (filePathInfo.filePathType == 3) {
            viewHolder.filePathName.setText(filePathInfo.filePathName);
            viewHolder.checkbox.setChecked(true);
            viewHolder.filePath.setText("");
        } else {
            viewHolder.filePathName.setText(filePathInfo.filePathName);
            viewHolder.filePath.setText(filePathInfo.filePath);
            viewHolder.checkbox.setChecked(filePathInfo.isCheck);
        }

        // The row click is wired only if a listener was set before this bind.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flipping the checkbox also runs its change listener, which reports this row.
                    viewHolder.checkbox.setChecked(!viewHolder.checkbox.isChecked());
                    // The change listener has already stored this value; assigning it here again
                    // leaves it unchanged.
                    filePathInfo.isCheck = viewHolder.checkbox.isChecked();
                }
            });
        }
        // Every checkbox change, from a direct tap or from a row click, stores the state and calls
        // the listener without a null check. A listener has to be registered before any checkbox
        // changes.
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filePathInfo.isCheck = isChecked;
                mOnItemClickListener.onItemClick(viewHolder,filePathInfo,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filePathInfos.size();
    }

    public void clear() {
        filePathInfos.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current entries; call clear first to replace them.
     */
    public void addAll(List<FilePathInfo> filePathInfoList) {
        filePathInfos.addAll(filePathInfoList);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(RecyclerOnItemClickListener l) {
        mOnItemClickListener = l;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private ZeusisCheckbox checkbox;
        private TextView filePathName;
        private TextView filePath;

        public ViewHolder(View itemView) {
            super(itemView);
            checkbox = (ZeusisCheckbox) itemView.findViewById(R.id.checkbox);
            filePathName = (TextView) itemView.findViewById(R.id.filePathName);
            filePath = (TextView) itemView.findViewById(R.id.filePath);
        }
    }
}
