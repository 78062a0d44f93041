/*
 * Shows a single list that combines completed and in-progress uploads, redrawn every second.
 * onCreateView builds the RecyclerView and adapter, then starts a Handler loop that pushes newList
 * into the adapter on each tick and toggles the empty-state tips. onActivityCreated builds newList
 * from the manager's two lists through addAllList. Because each tick reads the field afresh,
 * reassigning newList takes effect on the next tick. Each rebind makes the adapter reread per-file
 * status from preferences, but the set of files is not refetched from the manager. onDestroyView
 * removes every pending callback, which ends the loop.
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
import com.norlenia.ubackup.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadFragment extends Fragment {

    private RecyclerView mRvFile;
    private UploadFileListAdapter fileListAdapter;
    /**
     * Bound to the thread that constructs the fragment, and the refresh runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable runnable;
    private ViewGroup layoutTips;   // 提示布局

    public static final String UPLOADING_MAPS = "UPLOADING_MAPS";
    public static final String COMPLETE_MAPS = "COMPLETE_MAPS";
    List<File> newList = new ArrayList<>();

    /**
     * 根据给定参数新建实例
     *
     * @param data
     * @return
     */
    public static UploadFragment newInstance(String data) {
        UploadFragment myFragment = new UploadFragment();
        Bundle bundle = new Bundle();
        // The value is stored under "tag" in the fragment's arguments.
        bundle.putString("tag", data);
        myFragment.setArguments(bundle);
        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout;
        // Both layouts must provide rv_file, layout_tips and tv_tips, since the lookups below use
        // those ids.
        if (AppUtils.isPocketDevice()) {
            layout = inflater.inflate(R.layout.updown_load_fragment_pocket, null);
        } else {
            layout = inflater.inflate(R.layout.updown_load_fragment, null);

        }
        mRvFile = (RecyclerView) layout.findViewById(R.id.rv_file);
        if (AppUtils.isPocketDevice()) {
            mRvFile.setScrollBarSize(12);
        }
        fileListAdapter = new UploadFileListAdapter(getActivity());
        layoutTips = (ViewGroup) layout.findViewById(R.id.layout_tips);
        TextView mTvTips = (TextView) layout.findViewById(R.id.tv_tips);
        mTvTips.setText("无传输记录");
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFile.setAdapter(fileListAdapter);
        updatePercent();
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        UploadFileManager manager = UploadFileManager.getInstance(getActivity());
        // Any exception leaves newList at its previous value, initially an empty list.
        try {
            List<File> completelist=new ArrayList<File>();
            List<File> list=new ArrayList<File>();
            List<File> uploadCompletelist = manager.getUploadCompleteList();
            List<File> uploadlist = manager.getUploadingList();
            newList=addAllList(uploadCompletelist,uploadlist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (newList != null) {
            updatePercent();
        }
    }

    @Override
    public void onDestroyView() {
        // A null token removes every callback and message, stopping the self-reposting refresh
        // before the views it touches are gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * 开启定时器获取上传进度
     */
    private void updatePercent() {
        // After each run the runnable reposts itself with a 1000 ms delay, so it repeats until its
        // callbacks are removed.
        runnable = new Runnable() {
            @Override
            public void run() {
                updateFileList(newList);
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);
    }


    /**
     * 刷新文件列表
     */
    public void updateDataView() {
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新文件列表
     */
    public void updateFileList(List<File> fileList) {
        // The adapter keeps this same list reference, and an empty list still triggers the rebind
        // and shows the tips.
        fileListAdapter.updateData(fileList);
        if (fileList.size() > 0) {
            layoutTips.setVisibility(View.GONE);
        } else {
            layoutTips.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Concatenates completed then in-progress files, reverses, removes later entries with the same
     * name, then reverses back. So for each name the last occurrence in the original order wins
     * and keeps its position. For example, completed [a] and uploading [b, a2], with a2 named like
     * a: [a, b, a2] becomes [a2, b, a] reversed, [a2, b] after pruning, and [b, a2] in the end, so
     * the in-progress entry replaces the completed one.
     */
    public List<File> addAllList(List<File> uploadCompletelist, List<File> uploadlist){
        List<File> newlist=new ArrayList<File>();

        newlist.addAll(uploadCompletelist);
        newlist.addAll(uploadlist);

        Collections.reverse(newlist); //倒序排列
        for(int i = 0; i< newlist.size(); i++){

            for (int j = newlist.size() -1; j>i; j--){

                if(newlist.get(i).getName().equals( newlist.get(j).getName())){
                    newlist.remove(j);

                }
            }
        }
        Collections.reverse(newlist); //倒序排列
        return newlist;

    }
}
