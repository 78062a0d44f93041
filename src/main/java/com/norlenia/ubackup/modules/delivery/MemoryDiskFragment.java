/*
 * Lists the external storage targets for the delivery screen and opens a file browser for the one
 * that is tapped. preloadDataInThread rebuilds mDiskList from DeviceUtils probes, and
 * OnLoadDataFinish hands that list to MemoeryAdapter. While the fragment is resumed, a receiver
 * registered in onResume and unregistered in onPause shows a toast on media mount or unmount and
 * calls initData again.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ExternalDiskInfo;
import com.norlenia.ubackup.fragment.BaseLoadDataFragment;
import com.norlenia.ubackup.modules.delivery.adapter.MemoeryAdapter;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;

import java.util.ArrayList;
import java.util.List;

public class MemoryDiskFragment extends BaseLoadDataFragment {

    private RecyclerView mRecyclerView;
    private MemoeryAdapter adapter;
    private ExternalDiskReceiver receiver;
    private List<ExternalDiskInfo> mDiskList = new ArrayList<>();

    @Override
    protected int getResId() {
        return R.layout.fragment_memory_disk;
    }

    @Override
    protected void initView() {
        mRecyclerView = (RecyclerView)root.findViewById(R.id.recycler_view);
        adapter = new MemoeryAdapter(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        adapter.setListener(new BaseRVAdapter.OnItemClickListener<ExternalDiskInfo>() {
            @Override
            public void OnClick(int position, ExternalDiskInfo data) {

                // Only an existing entry of type 1 (SD) or type 2 (USB) opens a browser. The type
                // 3 entry is always marked absent and matches neither branch, so taps on it do
                // nothing.
                if(data.getType() == 1 && data.isExist()){
                    SDFileManagerFragment sdFileManagerFragment = new SDFileManagerFragment();
                    ((DeliveryActivity)getActivity()).addFragment(sdFileManagerFragment);

                }else if(data.getType() == 2 && data.isExist()){
                    UDiskFileManagerFragment diskFileManagerFragment = new UDiskFileManagerFragment();
                    ((DeliveryActivity)getActivity()).addFragment(diskFileManagerFragment);

                }
            }

            @Override
            public void OnLongClick(int position, ExternalDiskInfo data) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);//插入
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);//移除
        // Media mount and unmount broadcasts carry a file-scheme data URI, so without this data
        // scheme the filter would not match them.
        filter.addDataScheme("file");
        // A new receiver is created on each resume, and onPause unregisters that same instance,
        // which keeps registration and unregistration paired.
        receiver = new ExternalDiskReceiver();
        getActivity().registerReceiver(receiver, filter);
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    protected void preloadDataInThread() {
        // Clearing first means a repeated load, such as one that follows a mount broadcast,
        // rebuilds the list instead of appending duplicates.
        mDiskList.clear();
        boolean isHasSD = DeviceUtils.isExistExternalSd(getActivity());
        int uNum = DeviceUtils.isudiskExists(getActivity());
        ExternalDiskInfo diskInfo;

        // The USB entry is always listed first. Its size and has-disk logo are set only when
        // isudiskExists returns a count above zero; otherwise it shows zero total memory and the
        // no-disk logo.
        diskInfo = new ExternalDiskInfo(2);
        diskInfo.setDiskName("示例安全盘");
        if(uNum > 0){
            DeviceUtils.setUsbStorageTotalSize(getActivity(), diskInfo);
            diskInfo.setLogoResId(R.drawable.ic_has_disk);
            diskInfo.setExist(true);
        }else{
            diskInfo.setExist(false);
            diskInfo.setTotalMemory(0);
            diskInfo.setLogoResId(R.drawable.ic_no_disk);
        }
        mDiskList.add(diskInfo);

        // The second entry is always added as absent, with zero memory.
        diskInfo = new ExternalDiskInfo(3);
        diskInfo.setDiskName("示例保险箱");
        diskInfo.setTotalMemory(0);
        diskInfo.setExist(false);
        diskInfo.setLogoResId(R.drawable.ic_no_disk);
        mDiskList.add(diskInfo);

        // The SD card entry is appended last and only when one is detected, so the list holds
        // either two or three entries.
        if(isHasSD){
            diskInfo = new ExternalDiskInfo(1);
            diskInfo.setDiskName("超级卡");
            diskInfo.setExist(true);
            DeviceUtils.setSdTotalSize(getActivity(), diskInfo);
            diskInfo.setLogoResId(R.drawable.ic_transfer_bottom_card_selected);
            mDiskList.add(diskInfo);
        }

    }

    @Override
    protected void OnLoadDataFinish() {
        adapter.update(mDiskList);
    }

    public class ExternalDiskReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Toast.makeText(context, "插入U盘", Toast.LENGTH_SHORT).show();
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Toast.makeText(context, "拔出U盘", Toast.LENGTH_SHORT).show();
            }

            // Either action, mount or unmount, leads to initData on the enclosing fragment.
            initData();

        }
    }

}
