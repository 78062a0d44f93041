/*
 * Lists file path entries like the path choice list, but the checkbox here only displays state. It
 * cannot be clicked, and it is set from isCheck on every bind. A row tap just reports the entry
 * and its position to the registered RecyclerOnItemClickListener, without changing isCheck. A new
 * selection therefore shows only after the entries change and the rows rebind.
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
public class FilePathStorageChoiceAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private List<FilePathInfo> filePathInfos = new ArrayList<>();
    private RecyclerOnItemClickListener mOnItemClickListener;

    public FilePathStorageChoiceAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Pocket devices get the alternate row layout.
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
        // Type 3 rows show a name with an empty path; other types hide the path line, though its
        // text is still set.
        if (filePathInfo.filePathType == 3) {
            viewHolder.filePathName.setText(filePathInfo.filePathName);
            viewHolder.filePath.setText("");
        } else {
            viewHolder.filePathName.setText(filePathInfo.filePathName);
            viewHolder.filePath.setVisibility(View.GONE);
            viewHolder.filePath.setText(filePathInfo.filePath);
        }
        // Not clickable, so taps fall through to the row and the selection changes only through
        // the listener.
        viewHolder.checkbox.setClickable(false);
        // Both states are set explicitly so a recycled holder never keeps the previous row's
        // check.
        if (filePathInfo.isCheck == true) {
            viewHolder.checkbox.setChecked(true);
        }else {
            viewHolder.checkbox.setChecked(false);
        }


        // Row taps are wired only if a listener was set before this bind.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(viewHolder, filePathInfo, position);
                }
            });
        }
        viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
