/*
 * RecyclerView adapter for cloud files with two modes, NORMAL and EDIT. selectMap maps each list
 * position to a selected flag and is reset to all false whenever updateData installs a new list. A
 * long press switches to EDIT and selects that row. In EDIT, tapping a row toggles its checkbox
 * and reports the new selected count to the fragment through setTvTitle. In NORMAL, a tap previews
 * the local downloaded copy if one exists, or asks CloudFileManagerFragment to download and
 * preview it. selectedAll switches every row between selected and cleared.
 */
package com.norlenia.ubackup.activity.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.modules.delivery.BaseFileManagerFragment;
import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragment;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFileListAdapter extends RecyclerView.Adapter {
    /**
     * The two modes are only compared with status, so any two distinct values work.
     */
    public static final int NORMAL = 0x4a;
    public static final int EDIT = 0x1e6;
    private List<CloudFileInfo> mFileList = new ArrayList<>();
    private Context mContext;
    /**
     * Needs an entry for every position from 0 to size-1, because the code unboxes
     * selectMap.get(i) directly.
     */
    private Map<Integer, Boolean> selectMap;
    private OnItemClickListener listener;
    private BaseFileManagerFragment mFragment;
    /**
     * True when every entry of selectMap is true; selectedAll reads it to choose between selecting
     * and clearing.
     */
    private boolean isSelectedAll = false;
    private int status = NORMAL;


    public CloudFileListAdapter(Context context) {
        mContext = context;
        selectMap = new HashMap<>();
    }

    /**
     * Only the first fragment is kept; later calls are ignored.
     */
    public void setFragmentCallback(BaseFileManagerFragment fragment) {
        if (mFragment == null) {
            mFragment = fragment;
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_file_list, parent, false);

        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ((FileViewHolder) holder).tvFileName.setText(mFileList.get(position).getFileName());
        ((FileViewHolder) holder).tvFileLastTime.setText(DateTimeUtil.stampToDate(mFileList.get(position).getCreateTime()));
        ((FileViewHolder) holder).ivFileImg.setImageDrawable(FileUtil.getCloudFileImage(mContext, mFileList.get(position).getFileName()));
        ((FileViewHolder) holder).tvFileSize.setText(FileUtil.getFileSize(mFileList.get(position).getDockerSize()));
        ((FileViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In EDIT a row tap goes through the checkbox click handler, so the map and the
                // title update the same way as a direct checkbox tap.
                if (status == EDIT) {
                    ((FileViewHolder) holder).cbSelect.callOnClick();
                } else {
                    // The local copy path is the download directory for the file name plus the
                    // name itself; these casts need mFragment to be a CloudFileManagerFragment.
                    String filePath = FileUtil.getDownloadPath(new File(mFileList.get(position).getFileName()));
                    File file = new File(filePath+mFileList.get(position).getFileName());
                    if(file.exists()){
                        ((CloudFileManagerFragment)mFragment).previewFile(file);
                    }else {
                        ((CloudFileManagerFragment)mFragment).previewDownFileInThread();
                        ((CloudFileManagerFragment)mFragment).previewFiles(mFileList.get(position));
                    }

                }

            }
        });
        ((FileViewHolder) holder).view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press in NORMAL notifies the listener, which must be set, switches to
                // EDIT (title 1, all rows rebound) and selects this row; returning true consumes
                // the press so no click follows.
                if (status != EDIT) {
                    listener.OnLongClick();
                    setStatus(EDIT);
                    selectMap.put(position, true);
                    ((FileViewHolder) holder).cbSelect.setChecked(true);
                }

                return true;
            }
        });
        // Visibility is set on every bind because recycled holders keep the state of the row they
        // showed before.
        if (status == NORMAL) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        } else if (status == EDIT) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.VISIBLE);

            if (AppUtils.isPocketDevice()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((FileViewHolder) holder).cbSelect.setButtonTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colorBackgroundTint)));
                }
            }
        }
        ((FileViewHolder) holder).cbSelect.setChecked(selectMap.get(position));
        ((FileViewHolder) holder).cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a row always breaks select-all, while selecting one rechecks the whole
                // map, since it may have been the last unselected row.
                if (selectMap.get(position)) {
                    selectMap.put(position, false);
                    isSelectedAll = false;
                    ((FileViewHolder) holder).cbSelect.setChecked(false);
                } else {
                    selectMap.put(position, true);
                    // 检查一下是否全部选中了
                    checkSelectedAll();
                    ((FileViewHolder) holder).cbSelect.setChecked(true);

                }
                if (mFragment != null) {
                    mFragment.setTvTitle(getSelectedFile().size());
                }
            }
        });
    }

    public int getStatus() {
        return status;
    }

    /**
     * Always reports a count of 1, matching the single row a long press selects; selectMap is left
     * as it is and all rows are rebound.
     */
    public void setStatus(int status) {
        this.status = status;
        if (mFragment != null) {
            mFragment.setTvTitle(1);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    /**
     * Stops at the first false entry; for example {0:true, 1:false} sets false when i is 1.
     */
    private void checkSelectedAll() {
        for (int i = 0;i < selectMap.size();i++) {
            if (!selectMap.get(i)) {
                isSelectedAll = false;

                return;
            }
        }
        isSelectedAll = true;
    }

    public Map<Integer, Boolean> getSelectMap() {
        return selectMap;
    }

    /**
     * Returns the selected files in list order by walking the positions 0 to size-1.
     */
    public List<CloudFileInfo> getSelectedFile() {
        List<CloudFileInfo> selectedFileList = new ArrayList<CloudFileInfo>();

        for (int i = 0;i < selectMap.size();i++) {
            if (selectMap.get(i)) {
                selectedFileList.add(mFileList.get(i));
            }
        }

        return selectedFileList;
    }

    /**
     * Works as a toggle. For example, with 3 files and not all selected, all become true, the
     * title shows 3 and true is returned. A second call clears all, shows 0 and returns false.
     * With an empty map nothing changes and the result is false.
     */
    public boolean selectedAll() {
        boolean selectAll = false;
        if (selectMap.size() != 0) {
            if (!isSelectedAll) {
                for (int i = 0;i < selectMap.size();i++) {
                    selectMap.put(i, true);
                }
                if (mFragment != null) {
                    mFragment.setTvTitle(selectMap.size());
                }
            } else {
                for (int i = 0;i < selectMap.size();i++) {
                    selectMap.put(i, false);
                }
                if (mFragment != null) {
                    mFragment.setTvTitle(0);
                }
            }
            isSelectedAll = (isSelectedAll) ? false : true;
            notifyDataSetChanged();
            selectAll = isSelectedAll;
        }



        return selectAll;
    }

    /**
     * A null list is ignored and the current one is kept; a non-null list is stored as it is, and
     * every selection is reset.
     */
    public void updateData(List<CloudFileInfo> fileInfoList) {
        if (fileInfoList != null) {
            mFileList = fileInfoList;
            initMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Every position starts unselected; an empty list leaves the map empty.
     */
    public void initMap() {
        selectMap.clear();
        if (mFileList.size() != 0) {
            for (int i = 0;i < mFileList.size();i++) {
                selectMap.put(i, false);

            }
        }
    }

    public interface OnItemClickListener {
        void OnClick(int position, CloudFileInfo fileInfo);
        /**
         * Called when a long press switches the list into EDIT mode.
         */
        void OnLongClick();
    }

    /**
     * Caches the views of one item_file_list row so a bind does not look them up again.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView tvFileName;
        TextView tvFileLastTime;
        TextView tvFileSize;
        ImageView ivFileImg;
        CheckBox cbSelect;

        public FileViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            ivFileImg = itemView.findViewById(R.id.iv_file_img);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }
}
