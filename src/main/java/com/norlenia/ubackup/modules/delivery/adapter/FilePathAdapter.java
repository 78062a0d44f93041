/*
 * Shows the current directory as a row of clickable segments, with a storage root at index 0
 * followed by one entry per path component. setPath splits an incoming path into this list. A
 * click trims the list back to the clicked segment and reports the new path to the listener. The
 * root label and root entry depend on pathType and on the static LocalFileManagerFragment.tabTag,
 * where 0 picks the external storage directory and other values pick the USB storage path.
 */
package com.norlenia.ubackup.modules.delivery.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.LocalFileManagerFragment;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilePathAdapter extends RecyclerView.Adapter {

    private static final String TAG = FilePathAdapter.class.getSimpleName();
    private Context mContext;
    private List<String> subPathList;
    private String filePath;
    private OnPathClickListener listener;
    public static final int LOCAL = 0;
    public static final int SDCARD = 1;
    public static final int UDISK = 2;
    /**
     * Picks the root entry in addRootPath and the text shown for position 0. It is changed through
     * updatePathType.
     */
    private int pathType = 0;

    public interface OnPathClickListener {
        void OnClick(String path);
    }

    public FilePathAdapter(Context context, int pathType) {
        mContext = context;
        subPathList = new ArrayList<>();
        this.pathType = pathType;
    }

    public void setListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_file_sub_path, parent, false);
        return new FilePathViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((FilePathViewHolder) holder).tvSubFilePath.setText(subPathList.get(position));

        // The first segment holds a full root path, so its text is replaced by a fixed label
        // chosen from pathType, and for LOCAL also from tabTag.
        if (position == 0) {

            if (pathType == SDCARD) {
                ((FilePathViewHolder) holder).tvSubFilePath.setText("外部存储");
            } else if (pathType == LOCAL) {
                if (LocalFileManagerFragment.tabTag == 0) {
                    ((FilePathViewHolder) holder).tvSubFilePath.setText("内部存储");
                } else {
                    ((FilePathViewHolder) holder).tvSubFilePath.setText("U盘");
                }
            } else if (pathType == UDISK) {
                ((FilePathViewHolder) holder).tvSubFilePath.setText("U盘");
            }
        }

        ((FilePathViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is trimmed before the listener runs, so getPath already returns the
                // clicked level. Position 0 reports just the separator instead.
                updatePath(position);
                if (listener != null){
                    if (position == 0){
                        listener.OnClick(File.separator);
                    } else {
                        listener.OnClick(getPath());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return subPathList.size();
    }

    class FilePathViewHolder extends RecyclerView.ViewHolder {
        TextView tvSubFilePath;
        View itemView;

        public FilePathViewHolder(View itemView) {
            super(itemView);
            tvSubFilePath = (TextView) itemView.findViewById(R.id.tv_sub_path);
            this.itemView = itemView;
        }
    }

    /**
     * 获取当前路径
     */
    public String getPath() {
        // Skips index 0, the root entry, and joins the remaining segments with a leading and a
        // trailing separator. For example, [root, DCIM, Camera] gives "/DCIM/Camera/".
        StringBuilder path = new StringBuilder();
        path.append(File.separator);
        for (int i = 1; i < subPathList.size(); i++) {
            path.append(subPathList.get(i));
            path.append(File.separator);
        }
        LogUtil.e(TAG, path.toString());
        return path.toString();
    }

    /**
     * 更新
     *
     * @param path
     */
    public void setPath(String path) {
        LogUtil.e(TAG, "setPath:" + path);
        subPathList.clear();
        // A lone separator leaves only the root entry. Otherwise the leading character is dropped
        // and the rest is split on "/". For example, "/DCIM/Camera" becomes [root, DCIM, Camera].
        if (path.equals(File.separator)) {
            addRootPath();
            notifyDataSetChanged();
        } else {
            filePath = path.substring(1);
            String[] paths = filePath.trim().split("/");

            // Reached when the split leaves nothing, for example "//" gives an empty array after
            // trailing empty parts are dropped. The list then stays empty, with no root entry.
            if (paths.length == 0) {
                notifyDataSetChanged();
                return;
            }

            addRootPath();

            for (int i = 0; i < paths.length; i++) {
                subPathList.add(paths[i]);
            }

            notifyDataSetChanged();
        }

    }

    /**
     * 点击按钮后实现更新
     *
     * @param position
     */
    private void updatePath(int position) {
        // Position 0 rebuilds the root from tabTag alone, whatever pathType is. Any other position
        // removes every entry after it, so [root, A, B, C] clicked at 1 becomes [root, A].
        if (position <= subPathList.size()) {
            if (position == 0) {
                subPathList.clear();
                if (LocalFileManagerFragment.tabTag == 0) {
                    subPathList.add(Environment.getExternalStorageDirectory().toString() + "/");
                } else {
                    subPathList.add(DeviceUtils.getUsbStoragePath(mContext) + "/");
                }

                notifyDataSetChanged();
            } else {
                for (int i = subPathList.size() - 1; i > position; i--) {
                    subPathList.remove(i);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 更新显示tag
     *
     * @param pathType
     */
    public void updatePathType(int pathType) {
        this.pathType = pathType;
        notifyDataSetChanged();
    }

    /**
     * Adds nothing when pathType is not LOCAL, SDCARD or UDISK, which leaves getPath returning a
     * bare separator.
     */
    private void addRootPath() {

        if (pathType == LOCAL) {

            if (LocalFileManagerFragment.tabTag == 0) {
                subPathList.add(Environment.getExternalStorageDirectory().toString() + "/");
            } else {
                subPathList.add(DeviceUtils.getUsbStoragePath(mContext) + "/");
            }
        } else if (pathType == SDCARD) {
            subPathList.add(DeviceUtils.getSuggestStoragePath(mContext) + "/");
        } else if (pathType == UDISK) {
            subPathList.add(DeviceUtils.getUsbStoragePath(mContext) + "/");
        }
    }
}
