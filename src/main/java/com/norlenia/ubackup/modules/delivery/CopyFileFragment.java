/*
 * Shows the storage volumes a copy or move can target, and opens a file browser for the chosen
 * volume. initView binds the views and sets the title from the activity's move flag.
 * preloadDataInThread rebuilds mDiskList, and OnLoadDataFinish hands it to the adapter. A
 * broadcast receiver is registered in onResume and unregistered in onPause, and it reloads the
 * list when media is mounted or unmounted. Cancel or back clears the activity's copy and move
 * flags and returns to the activity's last fragment.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ExternalDiskInfo;
import com.norlenia.ubackup.fragment.BaseLoadDataFragment;
import com.norlenia.ubackup.modules.delivery.adapter.MemoeryAdapter;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 只是用来选文件的目录，即文件要复制到哪个目录去；
 */
public class CopyFileFragment extends BaseLoadDataFragment implements View.OnClickListener, DeliveryContract.IView {
    protected TextView tvTitle;
    protected TextView tvSelect;
    protected ImageView tvCancel;
    private static final String TAG = CopyFileFragment.class.getSimpleName();
    private View bookType;
    private View imageType;
    private View musicType;
    private View noteType;
    private ViewGroup classifyLayout;//除去标题外其他的布局
    private ViewGroup internalStorage;
    private RecyclerView mRecyclerView;
    private ViewGroup externalstorage;
    private MemoeryAdapter adapter;
    /**
     * Filled in the order internal, SD card, USB; it is written by preloadDataInThread and read by
     * OnLoadDataFinish.
     */
    private List<ExternalDiskInfo> mDiskList = new ArrayList<>();
    private DeliveryActivity mDeliveryActivity;
    /**
     * A new instance is created on every onResume, and onPause unregisters the one from the latest
     * resume.
     */
    private ExternalDiskReceiver receiver;

    @Override
    protected int getResId() {
        return R.layout.classify_manager_fragment;
    }

    @Override
    protected void initView() {
        mDeliveryActivity = (DeliveryActivity) getActivity();
        tvTitle = root.findViewById(R.id.tv_title);
        // The move flag picks the "move to" title; otherwise the screen is titled as a copy.
        if (mDeliveryActivity.isMoveStatus()) {
            tvTitle.setText("移动到");
        } else {
            tvTitle.setText("复制到");
        }
        bookType = root.findViewById(R.id.book_type);
        imageType = root.findViewById(R.id.image_type);
        musicType = root.findViewById(R.id.music_type);
        noteType = root.findViewById(R.id.note_type);
        tvSelect = root.findViewById(R.id.tv_select);
        tvCancel = root.findViewById(R.id.tv_cancel);
        // The select button and category shortcuts are hidden so that only the storage list
        // remains for picking a destination.
        tvSelect.setVisibility(View.GONE);
        classifyLayout = root.findViewById(R.id.classify_layout);
        classifyLayout.setVisibility(View.GONE);

        internalStorage = root.findViewById(R.id.internal_storage);
        externalstorage = root.findViewById(R.id.external_storage);
        tvCancel.setOnClickListener(this);
        bookType.setOnClickListener(this);
        imageType.setOnClickListener(this);
        musicType.setOnClickListener(this);
        noteType.setOnClickListener(this);
        internalStorage.setOnClickListener(this);
        externalstorage.setOnClickListener(this);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        adapter = new MemoeryAdapter(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        adapter.setListener(new BaseRVAdapter.OnItemClickListener<ExternalDiskInfo>() {
            @Override
            public void OnClick(int position, ExternalDiskInfo data) {
                // Type codes match preloadDataInThread: 0 is internal, 1 is SD card, 2 is USB.
                // Internal always opens, while the other two also need isExist() to be true.
                if (data.getType() == 0) {
                    //内部存储
                    LocalFileManagerFragment mLocalFileManagerFragment = new LocalFileManagerFragment();
                    ((DeliveryActivity) getActivity()).addFragment(mLocalFileManagerFragment);
                } else if (data.getType() == 1 && data.isExist()) {
                    SDFileManagerFragment sdFileManagerFragment = new SDFileManagerFragment();
                    ((DeliveryActivity) getActivity()).addFragment(sdFileManagerFragment);
                } else if (data.getType() == 2 && data.isExist()) {
                    UDiskFileManagerFragment diskFileManagerFragment = new UDiskFileManagerFragment();
                    ((DeliveryActivity) getActivity()).addFragment(diskFileManagerFragment);
                }
            }

            @Override
            public void OnLongClick(int position, ExternalDiskInfo data) {
            }
        });
    }

    @Override
    protected void preloadDataInThread() {
        // Cleared first because each mount or unmount broadcast reloads the list, which would
        // otherwise duplicate entries.
        mDiskList.clear();
        boolean isHasSD = DeviceUtils.isExistExternalSd(getActivity());
        int uNum = DeviceUtils.isudiskExists(getActivity());
        // Internal storage is always listed and marked as existing, so the list never has fewer
        // than one entry.
        ExternalDiskInfo diskInfo = new ExternalDiskInfo(0);
        diskInfo.setDiskName("内部存储");
        diskInfo.setExist(true);
        DeviceUtils.setInternalTotalSize(getActivity(), diskInfo);
        // Pocket devices use an alternate icon set, and the same check repeats for the SD and USB
        // entries.
        if (AppUtils.isPocketDevice()) {
            diskInfo.setLogoResId(R.drawable.ic_internal_storage_2);
        } else {
            diskInfo.setLogoResId(R.drawable.ic_internal_storage);
        }
        mDiskList.add(diskInfo);
        if (isHasSD) {
            diskInfo = new ExternalDiskInfo(1);
            diskInfo.setDiskName("外部存储");
            diskInfo.setExist(true);
            DeviceUtils.setSdTotalSize(getActivity(), diskInfo);
            if (AppUtils.isPocketDevice()) {
                diskInfo.setLogoResId(R.drawable.ic_external_storage2);
            } else {
                diskInfo.setLogoResId(R.drawable.ic_external_storage);
            }
            mDiskList.add(diskInfo);
        }
        // The USB entry is built every time but added only when uNum > 0. With no SD card and no
        // USB drive, the list holds just the internal entry; with both present, it holds three
        // entries.
        diskInfo = new ExternalDiskInfo(2);
        diskInfo.setDiskName("U盘");
        if (uNum > 0) {
            DeviceUtils.setUsbStorageTotalSize(getActivity(), diskInfo);
            if (AppUtils.isPocketDevice()) {
                diskInfo.setLogoResId(R.drawable.ic_u_storage2);
            } else {
                diskInfo.setLogoResId(R.drawable.ic_u_storage);
            }
            diskInfo.setExist(true);
            mDiskList.add(diskInfo);
        }
    }

    @Override
    protected void OnLoadDataFinish() {
        // The adapter receives mDiskList itself, the list just rebuilt by preloadDataInThread.
        adapter.update(mDiskList);
    }


    public class ExternalDiskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Both media actions only show a toast; any broadcast matching the filter then falls
            // through to the reload below.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                //插入U盘
                Toast.makeText(context, "插入U盘", Toast.LENGTH_SHORT).show();
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                //拔出U盘
                Toast.makeText(context, "拔出U盘", Toast.LENGTH_SHORT).show();
            }
            // Asks the base fragment to load its data again, so the volume list reflects the drive
            // that was inserted or removed.
            initData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //动态注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI as data, and a filter declaring no data scheme
        // would not match intents that have data.
        filter.addDataScheme("file");

        receiver = new ExternalDiskReceiver();
        // Registered against the activity, so the receiver must be unregistered from the activity
        // as well, which onPause does.
        getActivity().registerReceiver(receiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reach this fragment only while
        // it is resumed.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        // Only cancel is handled here; the other views registered in initView fall to the default
        // branch and do nothing.
        switch (v.getId()) {
            case R.id.tv_cancel:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateFileList(List<File> fileList) {

    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {

    }

    @Override
    public boolean selectedAll() {
        return false;
    }

    @Override
    public void setEditStatus(int status) {

    }

    @Override
    public void deliveryFiles() {

    }

    @Override
    public List<File> getCurrentFileList() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // With no recorded last fragment, back does nothing. Otherwise both flags are cleared
        // before the last fragment is shown again, so it comes back in normal mode rather than
        // delivery mode. The casts require that fragment to be a BaseFileManagerFragment.
        if (mDeliveryActivity.getLastFragment() != null) {
            mDeliveryActivity.setCopyStatus(false);
            mDeliveryActivity.setMoveStatus(false);
            mDeliveryActivity.addFragment((BaseFileManagerFragment) mDeliveryActivity.getLastFragment());
            mDeliveryActivity.replaceFragment((BaseFileManagerFragment) mDeliveryActivity.getLastFragment());
        }
    }
}
