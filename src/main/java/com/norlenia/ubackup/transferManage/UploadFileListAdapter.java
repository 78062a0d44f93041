/*
 * Renders local files as upload rows, each showing the file's name, icon, size and a status cell.
 * The status comes from an integer stored in shared preferences under the file name plus
 * "_upload", so it is reread on every bind. A row whose stored value is -1 gets a tappable
 * progress bar. Tapping it resets the value to 0 and hands the file to UploadFileManager as the
 * only pending upload, then starts UploadManagerService. updateData replaces the backing list and
 * setStatus switches the display mode, and both trigger a full rebind.
 */
package com.norlenia.ubackup.transferManage;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.BaseFileManagerFragment;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFileListAdapter extends RecyclerView.Adapter {

    /**
     * Mode tags compared only by equality against status; onBindViewHolder treats NORMAL specially
     * and EDIT is just any other value.
     */
    public static final int NORMAL = 0x4A;
    public static final int EDIT = 0x01E6;

    private Context mContext;
    /**
     * updateData swaps this reference for the caller's list rather than copying it, so the adapter
     * shows whatever that list holds at bind time.
     */
    private List<File> mFileList = new ArrayList<>();
    private boolean isSelectedAll = false;
    private OnItemClickListener listener;
    private int status = NORMAL;
    private BaseFileManagerFragment mFragment;

    public UploadFileListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Only the first non-null fragment sticks; later calls are ignored.
     */
    public void setFragmentCallback(BaseFileManagerFragment fragment) {
        if (mFragment == null)
            mFragment = fragment;
    }

    public void setListener(OnItemClickListener onItemClickListener) {
        listener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The rows reuse item_downloadfile_list, so FileViewHolder depends on that layout's view
        // ids.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_downloadfile_list, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Declared final so the retry click listener below can capture it.
        final File mUploadFile = mFileList.get(position);
        ((FileViewHolder) holder).tvFileName.setText(mUploadFile.getName());
        ((FileViewHolder) holder).ivFileImg.setImageDrawable(FileUtil.getFileDrawable(mContext, mUploadFile));
        ((FileViewHolder) holder).tvFileSize.setText(FileUtil.getFileSize(mUploadFile));
        int percent=SharedPreferencesHelper.getSharedInt(mUploadFile.getName()+"_upload",0);//0未初始化  -1上传失败   >0 上传中   >=100上传已完成
        // A stored 100 or more shows the completed text ("已完成") with the bar hidden. A stored -1
        // shows the retry text ("重试") and a clickable bar. Any other value, 0 included, shows e.g.
        // "45%" and clears the bar's listener, so a recycled holder never keeps a stale retry
        // handler.
        if (percent>=100) {
            ((FileViewHolder) holder).percentText.setText("已完成");
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.INVISIBLE);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.color_989898));
        }else if (percent==-1) {
            ((FileViewHolder) holder).percentText.setText("重试");
            ((FileViewHolder) holder).mProgressBar.setClickable(true);
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.VISIBLE);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.black));
            ((FileViewHolder) holder).mProgressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting 0 first means the next rebind falls into the percentage branch
                    // (showing "0%") rather than offering retry again.
                    SharedPreferencesHelper.setSharedInt(mUploadFile.getName()+"_upload", 0);
                    ((FileViewHolder) holder).mProgressBar.setClickable(false);
                    // Clickability is turned off before requeueing so a second tap during this
                    // bind cannot queue the file twice.
                    reUploadFile(mUploadFile);
                }
            });
        } else {
            ((FileViewHolder) holder).percentText.setText(percent+"%");
            ((FileViewHolder) holder).mProgressBar.setOnClickListener(null);
            ((FileViewHolder) holder).mProgressBar.setClickable(false);
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.VISIBLE);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        ((FileViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        ((FileViewHolder) holder).view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return true;
            }
        });

        // Only NORMAL touches the checkbox; in any other mode it keeps whatever visibility the
        // layout or an earlier bind left.
        if (status == NORMAL) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);
        }

    }

    public int getStatus() {
        return status;
    }

    /**
     * The fragment callback is notified before the rebind, so it is skipped silently if
     * setFragmentCallback was never called.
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

    public void updateData(List<File> fileList) {
        // A null list is ignored and the current rows stay on screen.
        if (fileList != null) {
            mFileList = fileList;
            initMap();
            notifyDataSetChanged();
        }
    }

    public void initMap() {
        if (mFileList.size() == 0) {

        }
    }

    /**
     * 重新上传文件
     *
     * @param file
     */
    public void reUploadFile(File file) {
        // addShouldUploadFiles replaces the pending list, so any files waiting there are dropped
        // in favour of this single file. The intent carries no extras, so the file reaches the
        // service only through the manager singleton.
        List<File> fileInfoList = new ArrayList<>();
        fileInfoList.add(file);
        UploadFileManager.getInstance(mContext).addShouldUploadFiles(fileInfoList);
        Intent intent = new Intent(mContext, UploadManagerService.class);
        mContext.startService(intent);
    }

    /**
     * Caches view lookups for one row; tvFileLastTime and percentLayout are looked up here, but
     * onBindViewHolder does not set them.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView tvFileName;
        TextView tvFileLastTime;
        TextView tvFileSize;
        ImageView ivFileImg;
        CheckBox cbSelect;
        ViewGroup percentLayout;
        ProgressBar mProgressBar;
        TextView percentText;

        public FileViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = (TextView) itemView.findViewById(R.id.tv_file_size);
            ivFileImg = (ImageView) itemView.findViewById(R.id.iv_file_img);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cb_select);
            percentLayout = (ViewGroup) itemView.findViewById(R.id.percent_Layout);
            mProgressBar=(ProgressBar)itemView.findViewById(R.id.percent_progress_bar);
            percentText=(TextView)itemView.findViewById(R.id.percent_text);
        }
    }

    /**
     * Callback shape for row taps and long presses, stored through setListener.
     */
    public interface OnItemClickListener {
        void OnClick(int pos, File file);

        void OnLongClick();
    }
}
