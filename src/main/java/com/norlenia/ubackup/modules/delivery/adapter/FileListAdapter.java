/*
 * Backs a RecyclerView list of files. Each row shows the name, the modification time, the size for
 * regular files, and either a thumbnail loaded in the background for pictures or a type icon. In
 * NORMAL status a row click goes to the listener; a long click switches to EDIT status, where
 * clicks toggle per-position flags in selectMap and the optional fragment's title shows the
 * selection count. updateData must run before binding, because it rebuilds selectMap with one
 * false entry per position, and the bind and selection methods read those entries by index. In
 * DELIVERY_MODE only directories are kept and checkboxes are hidden.
 */
package com.norlenia.ubackup.modules.delivery.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.BaseFileManagerFragment;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<File> mFileList;
    private OnItemClickListener listener;
    /**
     * Drives checkbox visibility and click routing: NORMAL sends row clicks to the listener, and
     * any other value makes a row click toggle its checkbox.
     */
    private int status = NORMAL;
    public static final int NORMAL = 0x0004a;
    public static final int EDIT = 0x001e6;
    public static final int SELECTED_MODE = 0x0019b;
    public static final int DELIVERY_MODE = 0x00226;
    /**
     * Selection flag per list position; initMap keeps the keys contiguous from 0 to size-1, which
     * the index loops below rely on.
     */
    private Map<Integer, Boolean> selectMap;
    private boolean isSelectedAll = false;
    /**
     * Fixed at construction; DELIVERY_MODE filters the data to directories and hides checkboxes.
     */
    private int mode = SELECTED_MODE;
    private ImageLoader mImageLoader;
    /**
     * Null when built with the two-argument constructor, so every title update below is skipped in
     * that case.
     */
    private BaseFileManagerFragment mFragment;

    public interface OnItemClickListener {
        void OnClick(int position, File file);

        void OnLongClick();
    }

    public FileListAdapter(Context context, int mode) {
        mImageLoader = new ImageLoader();
        mContext = context;
        mFileList = new ArrayList<>();
        selectMap = new HashMap<>();
        this.mode = mode;
    }

    public FileListAdapter(Context context, BaseFileManagerFragment fragment, int mode) {
        mImageLoader = new ImageLoader();
        mContext = context;
        mFragment = fragment;
        mFileList = new ArrayList<>();
        selectMap = new HashMap<>();
        this.mode = mode;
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
        ((FileViewHolder) holder).tvFileName.setText(mFileList.get(position).getName());
        ((FileViewHolder) holder).tvFileLastTime.setText(DateTimeUtil.stampToDate(mFileList.get(position).lastModified()));

        if (mFileList.get(position).isFile()) {
            ((FileViewHolder) holder).tvFileSize.setText(FileUtil.getFileSize(mFileList.get(position)));
        } else {
            ((FileViewHolder) holder).tvFileSize.setText("");
        }

        ((FileViewHolder) holder).ivFileImg.setTag(mFileList.get(position).getAbsolutePath());
        if (FileFilterUtil.isPictureFile(mFileList.get(position))) {
            setImage((FileViewHolder) holder, position);
        } else {
            ((FileViewHolder) holder).ivFileImg.setImageDrawable(FileUtil.getFileDrawable(mContext, mFileList.get(position)));
        }

        // Statuses other than NORMAL and EDIT leave the checkbox visibility as it was on the
        // recycled view.
        if (status == NORMAL) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        } else if (status == EDIT) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.VISIBLE);

            if (AppUtils.isPocketDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((FileViewHolder) holder).cbSelect.setButtonTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colorBackgroundTint)));
            }
        }

        ((FileViewHolder) holder).cbSelect.setChecked(selectMap.get(position));

        ((FileViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside NORMAL, the row click reuses the checkbox handler, so the toggle and
                // title logic live in one place. A listener must have been set through
                // setListener, as it is called without a null check.
                if (status == NORMAL) {
                    listener.OnClick(position, mFileList.get(position));
                } else {
                    ((FileViewHolder) holder).cbSelect.callOnClick();
                }
            }
        });

        ((FileViewHolder) holder).cbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flips the flag for this position. Deselecting always clears isSelectedAll, while
                // selecting rescans the map because this may have been the last unchecked row.
                if (selectMap.get(position)) {
                    selectMap.put(position, false);
                    isSelectedAll = false;
                    ((FileViewHolder) holder).cbSelect.setChecked(false);
                } else {
                    selectMap.put(position, true);
                    checkSelectedAll();
                    ((FileViewHolder) holder).cbSelect.setChecked(true);
                }

                if (mFragment != null) {
                    mFragment.setTvTitle(getSelectedFiles().size());
                }
            }
        });

        // Applied after the status branch, so in DELIVERY_MODE it hides the checkbox even in EDIT
        // status.
        if (mode == DELIVERY_MODE) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        }
        
        ((FileViewHolder) holder).view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the first long click enters EDIT. setStatus rebinds every row and sets the
                // title to 1, and then this row is marked selected to match that count. Returning
                // true consumes the gesture in either status.
                if (status != EDIT) {
                    listener.OnLongClick();
                    setStatus(EDIT);
                    selectMap.put(position, true);
                    ((FileViewHolder) holder).cbSelect.setChecked(true);
                }

                return true;
            }
        });
    }

    /**
     * Treats an empty map as all selected, since the loop finds no false entry.
     */
    private void checkSelectedAll() {
        for (int i = 0; i < selectMap.size(); i++) {
            if (!selectMap.get(i)) {
                isSelectedAll = false;
                return;
            }
        }
        isSelectedAll = true;
    }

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
            tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = (TextView) itemView.findViewById(R.id.tv_file_size);
            ivFileImg = (ImageView) itemView.findViewById(R.id.iv_file_img);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cb_select);
        }
    }

    public Map<Integer, Boolean> getSelectMap() {
        return selectMap;
    }

    /**
     * Returns null as soon as any selected position holds a directory; otherwise returns the
     * selected files in list order.
     */
    public List<File> getSelectedFile() {
        List<File> selectedFileList = new ArrayList<File>();

        for (int i = 0; i < selectMap.size(); i++) {

            if (selectMap.get(i)) {

                if (mFileList.get(i).isDirectory()) {
                    return null;
                } else {
                    selectedFileList.add(mFileList.get(i));
                }

            }
        }

        return selectedFileList;
    }

    public List<File> getSelectedFiles() {
        List<File> selectedFileList = new ArrayList<File>();

        for (int i = 0; i < selectMap.size(); i++) {

            if (selectMap.get(i)) {
                selectedFileList.add(mFileList.get(i));
            }
        }

        return selectedFileList;
    }

    /**
     * Sets the title to 1 whatever the new status, then rebinds every row so checkbox visibility
     * follows the status.
     */
    public void setStatus(int status) {
        this.status = status;
        if (mFragment != null) {
            mFragment.setTvTitle(1);
        }
        notifyDataSetChanged();
    }

    public int getStatus() {
        return status;
    }

    /**
     * Toggles between all and none and returns the new state. For example, with 3 rows and
     * isSelectedAll false, all three flags become true, the title shows 3 and true is returned. An
     * empty map changes nothing and returns false.
     */
    public boolean selectedAll() {

        if (selectMap.size() != 0) {

            if (!isSelectedAll) {

                for (int i = 0; i < selectMap.size(); i++) {
                    selectMap.put(i, true);
                }

                if (mFragment != null) {
                    mFragment.setTvTitle(selectMap.size());
                }

            } else {

                for (int i = 0; i < selectMap.size(); i++) {
                    selectMap.put(i, false);
                }

                if (mFragment != null) {
                    mFragment.setTvTitle(0);
                }
            }
            isSelectedAll = !isSelectedAll;

            notifyDataSetChanged();
            return isSelectedAll;
        } else {
            return false;
        }

    }


    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    /**
     * A null list is ignored and the current data stays. The given list is kept by reference, so
     * the directory filter below removes entries from the caller's own list. A new ImageLoader is
     * created for each data set.
     */
    public void updateData(List<File> fileList) {
        if (fileList != null) {

            mImageLoader = new ImageLoader(); //update data then init
            mFileList = fileList;
            if (mode == DELIVERY_MODE) {
                //only display directory
                getDirectory();
            }
            // Must follow the filter, so that the map's size matches the final list length.
            initMap();
            notifyDataSetChanged();
        }
    }

    private void getDirectory() {
        // Walks backwards so each removal only shifts indices that have already been checked.
        for (int i = mFileList.size() - 1; i >= 0; i--) {
            if (!mFileList.get(i).isDirectory())
                mFileList.remove(i);
        }
    }

    //初始化Map
    public void initMap() {
        // Resets every selection to false, but leaves isSelectedAll unchanged.
        selectMap.clear();
        if (mFileList.size() != 0) {
            for (int i = 0; i < mFileList.size(); i++) {
                selectMap.put(i, false);
            }
        }
    }

    private void setImage(final FileViewHolder holder, final int position) {
        final String path = mFileList.get(position).getAbsolutePath();
        // Both the callback and the handler apply a result only while the view's tag still equals
        // this path.
        mImageLoader.loadDrawable(path, 40, 40, new ImageLoader.ImageCallBack() {
            @Override
            public void imageLoaded(Bitmap bitmap) {
                if (path.equals(holder.ivFileImg.getTag())) {
                    holder.ivFileImg.setImageBitmap(bitmap);
                }
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The holder may have been rebound to another file while decoding; then this
                // result is not for it.
                if (!path.equals(holder.ivFileImg.getTag())) {
                    return;
                }
                // Shows the placeholder when the position is now past the end of the list.
                // Otherwise it asks the loader again by path and falls back to the placeholder
                // when that returns null.
                if (position >= mFileList.size()) {
                    holder.ivFileImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_lately_picture));
                } else {
                    Bitmap bitmap = mImageLoader.loadDrawable(path);
                    if (bitmap != null) {
                        holder.ivFileImg.setImageBitmap(bitmap);
                    } else {
                        holder.ivFileImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_lately_picture));
                    }
                }
            }
        });
    }

    private void setBitmap(final FileViewHolder holder, int position) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bitmap bitmap = (Bitmap) msg.obj;
                holder.ivFileImg.setImageBitmap(bitmap);
            }
        };
    }

}
