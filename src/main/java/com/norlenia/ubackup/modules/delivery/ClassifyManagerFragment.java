/*
 * Category home screen: four tiles open the book, picture, music and note fragments through
 * DeliveryActivity. A list of storage volumes is built on a worker thread in preloadDataInThread
 * and handed to the adapter in OnLoadDataFinish. Tapping a volume opens its file manager. A
 * receiver registered in onResume and unregistered in onPause reacts to media mount and unmount by
 * showing a toast and calling initData. Back must be pressed twice within 2000 ms to finish the
 * activity. The DeliveryContract.IView methods do nothing or return false or null.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ExternalDiskInfo;
import com.norlenia.ubackup.fragment.BaseLoadDataFragment;
import com.norlenia.ubackup.modules.delivery.adapter.MemoeryAdapter;
import com.norlenia.ubackup.modules.gallery.PictureFragment;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.widget.recycleriew.BaseRVAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClassifyManagerFragment extends BaseLoadDataFragment implements
        View.OnClickListener, DeliveryContract.IView {

    private ExternalDiskReceiver receiver;
    private static final String TAG = ClassifyManagerFragment.class.getSimpleName();
    protected TextView tvTitle;
    private ViewGroup topLayoutTitle;
    protected TextView tvTransfer;
    protected ImageView iCancel;
    private View bookType, imageType, musicType, noteType;
    protected ImageView bookView, imageView, musicView, noteView;
    private ViewGroup internalStorage, externalstorage;
    private RecyclerView mRecyclerView;
    private List<ExternalDiskInfo> mDiskList = new ArrayList<>();
    private DeliveryActivity mDeliveryActivity;
    private MemoeryAdapter adapter;

    @Override
    protected int getResId() {
        return R.layout.classify_manager_fragment;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        tvTransfer = (TextView) root.findViewById(R.id.tv_transfer);
        iCancel = (ImageView) root.findViewById(R.id.tv_cancel);
        bookType = (ViewGroup) root.findViewById(R.id.book_type);
        imageType = (ViewGroup) root.findViewById(R.id.image_type);
        musicType = (ViewGroup) root.findViewById(R.id.music_type);
        noteType = (ViewGroup) root.findViewById(R.id.note_type);
        bookView = (ImageView) root.findViewById(R.id.book_view);
        imageView = (ImageView) root.findViewById(R.id.image_view);
        musicView = (ImageView) root.findViewById(R.id.music_view);
        noteView = (ImageView) root.findViewById(R.id.note_view);

        // The alternative icons for pocket devices are set only on API 21 and up; older versions
        // keep the layout's icons.
        if (AppUtils.isPocketDevice()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bookView.setBackground(getResources().getDrawable(R.drawable.ic_lately_book2));
                imageView.setBackground(getResources().getDrawable(R.drawable.ic_classify_picture2));
                musicView.setBackground(getResources().getDrawable(R.drawable.ic_classify_music2));
                noteView.setBackground(getResources().getDrawable(R.drawable.ic_lately_note2));
            }
        }
        internalStorage = (ViewGroup) root.findViewById(R.id.internal_storage);
        externalstorage = (ViewGroup) root.findViewById(R.id.external_storage);
        topLayoutTitle = (ViewGroup) root.findViewById(R.id.action_bar_Layout);
        // The old title bar is hidden; the Toolbar below provides the centred title.
        topLayoutTitle.setVisibility(View.GONE);
        bookType.setOnClickListener(this);
        imageType.setOnClickListener(this);
        musicType.setOnClickListener(this);
        noteType.setOnClickListener(this);
        internalStorage.setOnClickListener(this);
        externalstorage.setOnClickListener(this);


        mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        adapter = new MemoeryAdapter(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        // Cached for onClick and onResume, so initView must run before either of them.
        mDeliveryActivity = (DeliveryActivity) getActivity();
        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("分类");
        BaseFileManagerFragment.setTitleCenter(mToolbar);

    }

    @Override
    protected void initListener() {
        adapter.setListener(new BaseRVAdapter.OnItemClickListener<ExternalDiskInfo>() {

            @Override
            public void OnClick(int position, ExternalDiskInfo data) {
                // Type values match the constructor arguments in preloadDataInThread: 0 internal
                // (always opens), 1 SD card and 2 USB (open only if isExist). Unlike the tiles,
                // these use addFragment alone.
                if (data.getType() == 0) {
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
        // Clearing first keeps repeated loads, such as those from the receiver, from adding
        // duplicate entries.
        mDiskList.clear();
        boolean isHasSD = DeviceUtils.isExistExternalSd(getActivity());
        int uNum = DeviceUtils.isudiskExists(getActivity());
        // The internal entry is always added and marked as existing.
        ExternalDiskInfo diskInfo = new ExternalDiskInfo(0);
        diskInfo.setDiskName("内部存储");
        diskInfo.setExist(true);
        DeviceUtils.setInternalTotalSize(getActivity(), diskInfo);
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
        // The USB entry is built every time but added only when uNum > 0. For example, SD present
        // and no USB gives [internal, SD]; the list holds one to three entries.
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
        // Runs after the worker-thread load, so the adapter only receives the finished list.
        adapter.update(mDiskList);
    }


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry file: URIs; a filter without this data scheme would not
        // match them.
        filter.addDataScheme("file");
        // A new receiver is made on each resume and the same instance is unregistered in onPause,
        // so the two calls must stay paired.
        receiver = new ExternalDiskReceiver();
        getActivity().registerReceiver(receiver, filter);
        ((DeliveryActivity) getActivity()).setBottomViewVisibility(true);
        // Clears the activity's from-recent flag whenever this screen comes back.
        mDeliveryActivity.isFromRecent = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }


    @Override
    public void onClick(View v) {
        // The internal and external storage views also route here but fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.book_type:
                BooksFragment mBooksFragment = new BooksFragment();
                mDeliveryActivity.addFragment(mBooksFragment);
                mDeliveryActivity.replaceFragment(mBooksFragment);
                break;
            case R.id.image_type:
                PictureFragment pictureFragment = new PictureFragment();
                mDeliveryActivity.addFragment(pictureFragment);
                mDeliveryActivity.replaceFragment(pictureFragment);
                break;
            case R.id.music_type:
                MusicFragment mMusicFragment = new MusicFragment();
                mDeliveryActivity.addFragment(mMusicFragment);
                mDeliveryActivity.replaceFragment(mMusicFragment);
                break;
            case R.id.note_type:
                NoteFragment mNoteFragment = new NoteFragment();
                mDeliveryActivity.addFragment(mNoteFragment);
                mDeliveryActivity.replaceFragment(mNoteFragment);
                break;
            default:
                break;
        }
    }

    /**
     * The IView callbacks below are empty; this screen shows no file list.
     */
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

    public class ExternalDiskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The same two messages appear for any mount or unmount, whichever volume caused it.
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Toast.makeText(context, "插入U盘", Toast.LENGTH_SHORT).show();
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Toast.makeText(context, "拔出U盘", Toast.LENGTH_SHORT).show();
            }
            // Every mount event, matched or not, ends by calling initData.
            initData();
        }
    }

    /**
     * Starting at 0 makes the first press always show the toast.
     */
    long backTime = 0;
    @Override
    public void onBackPressed() {
        // Example: a press at time t stores t; a press at t+1500 finishes the activity, while one
        // at t+2500 shows the toast again and stores the new time.
        if (System.currentTimeMillis() - backTime > 2000) {
            backTime = System.currentTimeMillis();
            // A NullPointerException from the toast, such as when the fragment has no activity, is
            // swallowed.
            try{
                Toast.makeText(getActivity(), "再按一次退出应用!", Toast.LENGTH_SHORT).show();
            }catch (NullPointerException mNullPointerException){}
        } else {
            getActivity().finish();
        }
    }
}
