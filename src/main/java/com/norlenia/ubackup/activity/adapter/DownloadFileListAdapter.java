package com.norlenia.ubackup.activity.adapter;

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
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileManager;
import com.norlenia.ubackup.modules.delivery.BaseFileManagerFragment;
import com.norlenia.ubackup.service.DownloadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadFileListAdapter extends RecyclerView.Adapter {

    /**
     * The two values of status; binding only tests for NORMAL, where it hides the selection
     * checkbox.
     */
    public static final int EDIT = 0x1e6;
    public static final int NORMAL = 0x4a;

    public interface OnItemClickListener {
        public void OnClick(int position, DownloadFileInfo file);

        public void OnLongClick();
    }

    private Context mContext;

    private List<CloudFileInfo> mFileList = new ArrayList<>();

    private BaseFileManagerFragment mFragment;


    private boolean isSelectedAll = false;

    private OnItemClickListener listener;

    private int status = NORMAL;

    public DownloadFileListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first non-null fragment is kept; later calls are ignored while one is already held.
     */
    public void setFragmentCallback(BaseFileManagerFragment fragmentCallback) {
        if (mFragment == null) {
            this.mFragment = fragmentCallback;
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_downloadfile_list, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final CloudFileInfo mDownloadFile = mFileList.get(position);
        ((FileViewHolder) holder).tvFileName.setText(mDownloadFile.getFileName());
        ((FileViewHolder) holder).ivFileImg.setImageDrawable(FileUtil.getCloudFileImage(mContext,mDownloadFile.getFileName()));
        ((FileViewHolder) holder).tvFileSize.setText(FileUtil.getFileSize(mDownloadFile.getDockerSize()));

        // stored progress: >=100 finished, -1 retry, -2 failed, otherwise percentage
        int percent= SharedPreferencesHelper.getSharedInt(mDownloadFile.getId()+"_download",0);
        // The default of 0 means a file with no stored progress shows "0%". The percentage branch
        // also removes any retry click handler left on a recycled holder, so it cannot restart a
        // download that is in progress.
        if(percent>=100){
            ((FileViewHolder) holder).percentText.setText("已完成");
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.INVISIBLE);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.color_989898));
        }else if(percent==-1){
            ((FileViewHolder) holder).percentText.setText("重试");
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.VISIBLE);
            ((FileViewHolder) holder).mProgressBar.setClickable(true);
            ((FileViewHolder) holder).mProgressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting to 0 first means the next bind of this row takes the percentage
                    // branch, showing 0% and dropping this retry listener.
                    SharedPreferencesHelper.setSharedInt(mDownloadFile.getId()+"_download",0);
                    ((FileViewHolder) holder).mProgressBar.setClickable(false);
                    // The current transfer is cancelled by docker path before a new one is queued,
                    // so the same file is not downloaded twice at once.
                    DownloadFileManager.getInstance(mContext).cancel(mDownloadFile.getDockerPath());
                    reDownloadFile(mDownloadFile);
                }
            });
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.black));
        }else if(percent==-2){
            ((FileViewHolder) holder).percentText.setText("失败");
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.INVISIBLE);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.color_989898));
        }else{
            ((FileViewHolder) holder).percentText.setText(percent + "%");
            ((FileViewHolder) holder).mProgressBar.setVisibility(View.VISIBLE);
            ((FileViewHolder) holder).mProgressBar.setOnClickListener(null);
            ((FileViewHolder) holder).mProgressBar.setClickable(false);
            ((FileViewHolder) holder).percentText.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        ((FileViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((FileViewHolder) holder).view.setOnLongClickListener(new View.OnLongClickListener() {
            // Returning true consumes the long press, so no click follows it.
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        // The checkbox is hidden only in NORMAL mode; any other status leaves its visibility as
        // the layout or an earlier bind set it.
        if (status == NORMAL) {
            ((FileViewHolder) holder).cbSelect.setVisibility(View.GONE);

        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Every status change passes 1 to the fragment's title update, whatever the new status, and
     * then rebinds all rows.
     */
    public void setStatus(int status) {
        this.status = status;
        if(mFragment!=null){
            mFragment.setTvTitle(1);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }


    /**
     * A null list is ignored and the current one kept. The list is held by reference, not copied,
     * so later changes by the caller show after the next notify.
     */
    public void updateData(List<CloudFileInfo> fileList) {
        if (fileList != null) {
            this.mFileList = fileList;
            initMap();
            notifyDataSetChanged();
        }


    }


    public void initMap() {
        if(mFileList.size()==0){
        }
    }

    /**
     * Replaces DataManager's download list with a one-element list holding just this file, and
     * only then starts DownloadManagerService.
     */
    public void reDownloadFile(CloudFileInfo file){
        List<CloudFileInfo> fileInfoList = new ArrayList<>();
        fileInfoList.add(file);
        DataManager.getInstance().setDownloadFileList(fileInfoList);
        Intent intent = new Intent(mContext, DownloadManagerService.class);
        mContext.startService(intent);
    }


    /**
     * Looks up each row's child views once per inflated row, so rebinding does no findViewById
     * calls.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        TextView tvFileName;
        TextView tvFileLastTime;
        TextView tvFileSize;
        ImageView ivFileImg;
        CheckBox cbSelect;
        View view;
        ProgressBar mProgressBar;
        ViewGroup percentLayout;
        TextView percentText;//百分比

        public FileViewHolder(View itemView) {
            super(itemView);
            view=itemView;
            tvFileName = (TextView) itemView.findViewById(R.id.tv_file_name);
            tvFileLastTime = (TextView) itemView.findViewById(R.id.tv_file_last_time);
            tvFileSize = (TextView) itemView.findViewById(R.id.tv_file_size);
            ivFileImg = (ImageView) itemView.findViewById(R.id.iv_file_img);
            cbSelect = (CheckBox) itemView.findViewById(R.id.cb_select);
            percentLayout = (ViewGroup) itemView.findViewById(R.id.percent_Layout);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.percent_progress_bar);
            percentText = (TextView) itemView.findViewById(R.id.percent_text);
        }
    }
}
