/*
 * Shows the download transfer list and refreshes it once a second. onCreateView inflates a layout
 * chosen by device type, attaches the adapter and starts the refresh loop. onActivityCreated swaps
 * newList for DownloadFileManager's list and restarts the loop, and onDestroyView stops it. Each
 * tick passes newList to the adapter and shows the "no records" panel when that list is null or
 * empty.
 */
package com.norlenia.ubackup.transferManage;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.DownloadFileListAdapter;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.DownloadFileManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends Fragment {
    public static final String DOWNLOAD_MAPS = "DOWNLOAD_MAPS";
    public static final String COMPLETE_MAPS = "COMPLETE_MAPS";

    private RecyclerView mRvFile;
    private DownloadFileListAdapter fileListAdapter;
    /**
     * Each tick reads this field afresh, so replacing it in onActivityCreated makes later ticks
     * display the manager's list.
     */
    List<CloudFileInfo> newList = new ArrayList<>();
    private ViewGroup layoutTips;


    /**
     * The argument is stored under the key "tag".
     */
    public static DownloadFragment newInstance(String param) {
        DownloadFragment myFragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tag", param);
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        if (AppUtils.isPocketDevice()) {
            // Inflating with a null parent means the root view's XML layout params are not
            // resolved against the container.
            view = inflater.inflate(R.layout.updown_load_fragment_pocket, null);
        } else {
            view = inflater.inflate(R.layout.updown_load_fragment, null);
        }

        mRvFile = (RecyclerView) view.findViewById(R.id.rv_file);
        if (AppUtils.isPocketDevice()) {
            mRvFile.setScrollBarSize(12);
        }
        fileListAdapter = new DownloadFileListAdapter(getActivity());
        layoutTips = (ViewGroup) view.findViewById(R.id.layout_tips);
        TextView tvTips = (TextView) view.findViewById(R.id.tv_tips);
        tvTips.setText("无传输记录");
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRvFile.setAdapter(fileListAdapter);
        // Starts the loop at once with the empty initial list, so the tips panel shows until the
        // manager's list is loaded.
        updatePercent();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getArguments();
        DataManager mDataManager = DataManager.getInstance();

        try {
            // If this throws, newList keeps its previous value and the loop already running keeps
            // showing it.
            newList = DownloadFileManager.getInstance(getActivity()).getDowmloadList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (newList != null) {
            updatePercent();
        }
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    // 每秒刷新一次下载列表
    private void updatePercent() {
        // Removing the earlier runnable keeps a single loop running; otherwise each call would add
        // another self-reposting loop.
        if (runnable != null) handler.removeCallbacks(runnable);

        runnable = new Runnable() {
            @Override
            public void run() {
                updateCloudFileList(newList);
                // The runnable reposts itself, so it runs every 1000 ms until its callbacks are
                // removed.
                handler.postDelayed(this, 1000);

            }
        };
        handler.post(runnable);


    }

    @Override
    public void onDestroyView() {
        // Stops the loop before the views go away, so no tick touches the adapter or the tips
        // panel after that.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    public void updateDataView() {
        fileListAdapter.notifyDataSetChanged();
    }


    public void updateCloudFileList(List<CloudFileInfo> downloadList) {
        fileListAdapter.updateData(downloadList);
        // A null or empty list shows the tips panel; any entries hide it.
        if (downloadList != null && downloadList.size() > 0) {
            layoutTips.setVisibility(View.GONE);
        } else {
            layoutTips.setVisibility(View.VISIBLE);
        }

    }
}
