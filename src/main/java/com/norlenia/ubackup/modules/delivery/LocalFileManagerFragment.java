/*
 * Browses book and music files under a path relative to either internal storage or a USB storage
 * root, as the static tabTag selects. rootPath holds the relative part, starting at the separator,
 * and getCurrentFilePath prefixes the storage root before handing it to DeliveryPresenter.
 * updateFileList(List) filters, sorts and displays a listing and stores it in currentFiles. The
 * breadcrumb adapter, the file list and back navigation all move around by rewriting rootPath and
 * reloading. A long press or select-all puts the list adapter in EDIT mode, where selected files
 * can be queued for upload or deleted, and cancelStatus returns it to NORMAL.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.modules.delivery.adapter.FilePathAdapter;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalFileManagerFragment extends BaseFileManagerFragment implements View.OnClickListener {

    public static final String TAG = LocalFileManagerFragment.class.getSimpleName();
    public static final String SOURCE_PATH = "source_path";
    public ViewGroup layoutTips;
    public RecyclerView mRvFilePath;
    public RelativeLayout rlFilePath;
    public FilePathAdapter filePathAdapter;
    public RecyclerView mRvFile;
    public FileListAdapter fileListAdapter;

    public List<File> currentFiles = new ArrayList<>();

    public DeliveryPresenter presenter;
    public DataManager dataManager;
    public UploadFileManager uploadFileManager;
    public String rootPath = File.separator; // 默认显示手机根目录
    public String listDataNone = "没有图书或音乐文件"; // 设置列表为空提示
    public ImageView ivTips;
    public TextView tvTips;
    public Map<Integer, Integer> filterMap;

    public static final int REQUEST_CODE = 917;
    public String searchText; // 搜索字符串
    /**
     * 0: 内部存储  其它：U盘目录
     */
    public static int tabTag = 0;
    @Override
    protected void initView() {
        layoutTips = (ViewGroup) root.findViewById(R.id.layout_tips);
        TextView tv_title2 = (TextView) root.findViewById(R.id.tv_title2);
        tv_title2.setVisibility(View.VISIBLE);

        ivTips = (ImageView) root.findViewById(R.id.iv_tips);
        tvTips = (TextView) root.findViewById(R.id.tv_tips);

        rlFilePath = (RelativeLayout) root.findViewById(R.id.rl_file_path);
        mRvFilePath = (RecyclerView) root.findViewById(R.id.rv_file_path);
        mRvFile = (RecyclerView)root.findViewById(R.id.rv_file);

        // The delete button and the cancel, select and transfer buttons are inherited views that
        // all route to this fragment's onClick, which dispatches on the view id.
        deleteBtn.setOnClickListener(this);

        fileListAdapter = new FileListAdapter(getActivity(),this, FileListAdapter.SELECTED_MODE);
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFile.setAdapter(fileListAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFilePath.setLayoutManager(linearLayoutManager);
        filePathAdapter = new FilePathAdapter(getActivity(), FilePathAdapter.LOCAL);
        mRvFilePath.setAdapter(filePathAdapter);
        // Seeds the breadcrumb with the starting rootPath, which defaults to the bare separator,
        // so the path bar opens at the storage root.
        filePathAdapter.setPath(getRootPath());

        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvDelivery.setOnClickListener(this);

        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("内部存储");
        mToolbar.setNavigationIcon(R.drawable.ic_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTitleCenter(mToolbar);

        ((DeliveryActivity)getActivity()).setBottomViewVisibility(false);

    }

    @Override
    protected void initData() {
        // The presenter is created here, and every listener below reloads through it, so it must
        // exist before any breadcrumb, item or back event is handled.
        presenter = new DeliveryPresenter(this);
        dataManager = DataManager.getInstance();
        uploadFileManager = UploadFileManager.getInstance(getContext());

        // initData loads from the storage that tabTag selects.
        presenter.getFileList(getCurrentFilePath());
    }

    @Override
    public List<File> getCurrentFileList() {
        return currentFiles;
    }

    @Override
    public String getCurrentFilePath() {
        // The relative rootPath is appended to the chosen root; for example, if the external
        // storage directory were /sdcard, a rootPath of /Music/ gives /sdcard/Music/.
        return tabTag == 0 ? Environment.getExternalStorageDirectory().toString() + getRootPath()
                : DeviceUtils.getUsbStoragePath(getContext()) + getRootPath();
    }

    @Override
    protected void doingFresh() {


    }

    @Override
    protected void finishFresh() {
        // A finished refresh reloads the current directory through updateFileList, so the list and
        // the empty-tip state follow the new contents.
        updateFileList();
    }


    @Override
    protected void initListener() {
        /**
         *文件路径列表监听事件
         */
        filePathAdapter.setListener(new FilePathAdapter.OnPathClickListener() {
            @Override
            public void OnClick(String path) {
                // The breadcrumb hands back a path relative to the storage root, which becomes the
                // new rootPath before the listing is reloaded from that root.
                setRootPath(path);


                if(tabTag == 0){
                    presenter.getFileList(Environment.getExternalStorageDirectory().toString() + path);
                }else {
                    presenter.getFileList(DeviceUtils.getUsbStoragePath(LocalFileManagerFragment.this.getContext()) + path);
                }
                // Leaves edit mode after a jump, so a selection made in the old directory does not
                // carry over to the new listing.
                tvCancel.performClick();

                LogUtil.e(TAG, "rootPath:" + getRootPath());
            }
        });

        /**
         * 进入目录或者文件列表监听事件
         */
        fileListAdapter.setListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, File data) {
                if (!data.isDirectory()) {  // 文件
                    previewFile(data);
                } else {  // 文件夹
                    // Appending the folder name and a trailing separator keeps the same shape as
                    // the root value; for example, /Music/ plus folder Rock becomes /Music/Rock/.
                    setRootPath(getRootPath() + data.getName() + File.separator);

                    if(tabTag == 0){
                        presenter.getFileList(Environment.getExternalStorageDirectory().toString() + getRootPath());  // 更新文件列表
                    }else {
                        presenter.getFileList(DeviceUtils.getUsbStoragePath(LocalFileManagerFragment.this.getContext()) + getRootPath());  // 更新文件列表
                    }
                    filePathAdapter.setPath(getRootPath());  // 更新路径列表
                }
            }

            @Override
            public void OnLongClick() {
                // A long press on any item enters selection mode, the same as the select button
                // without marking every item.
                select();
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // cancelStatus runs even when deliveryFiles returns early with a toast, so pressing
            // transfer always leaves edit mode.
            case R.id.tv_transfer:  // 传送
                deliveryFiles();
                cancelStatus();
                break;
            case R.id.tv_cancel:  // 取消
                cancelStatus();
                break;
            case R.id.tv_select:  // 全选
                // Switches to EDIT mode first, then marks every item; selectedAll does nothing
                // when the list is empty.
                select();
                selectedAll();
                break;
            case R.id.btn_delete:  // 删除
                showDeleteDialog();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void deliveryFiles() {

        // A null result from the adapter's getSelectedFile is reported with a toast saying that
        // folder transfer is not supported, and nothing is queued.
        if(fileListAdapter.getSelectedFile() == null){
            Toast.makeText(getActivity(), "暂不支持文件夹传送", Toast.LENGTH_SHORT).show();
            return;
        }

        if(fileListAdapter.getSelectedFile().size() == 0){
            Toast.makeText(getActivity(), "请选择要传送的文件", Toast.LENGTH_SHORT).show();
        }else{
            // Selected files are queued on the UploadFileManager singleton, and
            // UploadManagerService is started to process that queue; the fragment then leaves edit
            // mode.
            uploadFileManager.addShouldUploadFiles(fileListAdapter.getSelectedFile());
            Intent intent = new Intent(getActivity(), UploadManagerService.class);
            getActivity().startService(intent);
            cancelStatus();
        }
    }

    @Override
    public void startDelete() {
        // Edit mode is kept when nothing was selected, so the user can still pick files after the
        // warning toast.
        if(deleteFiles()){
            cancelStatus();
        }
    }

    /**
     * 删除文件
     */
    public boolean deleteFiles() {
        List<File> deleteFiles = fileListAdapter.getSelectedFiles();
        if (deleteFiles == null || deleteFiles.size() == 0) {
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
            return false;
        }

        // DeleteFileUtil.delete yields one boolean for the whole batch. The list is reloaded and
        // true is returned whether or not it succeeded, because true here only means that a
        // deletion was attempted.
        boolean del = DeleteFileUtil.delete(deleteFiles);
        Toast.makeText(getContext(), del ? "删除成功" : "删除失败", Toast.LENGTH_SHORT).show();

        presenter.getFileList(getCurrentFilePath());
        updateFileList(getCurrentFileList());

        // Passes the deleted files to FileUtil.updateBookFramentData together with the activity,
        // after the list has been refreshed.
        FileUtil.updateBookFramentData(getActivity(), deleteFiles);
        return true;
    }

    @Override
    public boolean selectedAll() {
        // Returns false for an empty list without asking the adapter to select anything.
        if(fileListAdapter.getItemCount() < 1){
            return false;
        }
        return fileListAdapter.selectedAll();
    }

    @Override
    public void setEditStatus(int status) {
        // The null guard lets cancelStatus and select call this before initView has created the
        // adapter.
        if(fileListAdapter != null) {
            fileListAdapter.setStatus(status);
        }

    }

    @Override
    public void onBackPressed() {
        // The File is built from the relative rootPath alone and is only used for getParent, to
        // strip the last segment.
        File file = new File(getRootPath());

        // EDIT is the status that select() sets.
        if (fileListAdapter.getStatus() == FileListAdapter.EDIT) {  // 选择状态
            tvCancel.performClick();
        } else {
            // Any back step outside edit mode clears the activity's copy and move modes.
            mDeliveryActivity.setCopyStatus(false);
            mDeliveryActivity.setMoveStatus(false);

            // At the root, back leaves the browser. It goes to RecentFragment and resets the flag
            // if the activity was opened from Recent, and to ClassifyManagerFragment otherwise.
            if (getRootPath().equals(File.separator)) {
                cancelStatus();

                if (mDeliveryActivity.isFromRecent) {
                    RecentFragment mRecentFragment = new RecentFragment();
                    mDeliveryActivity.setCurrentFragment(mRecentFragment);
                    mDeliveryActivity.replaceFragment(mRecentFragment);
                    mDeliveryActivity.isFromRecent = false;
                } else {
                    ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
                    mDeliveryActivity.setCurrentFragment(mClassifyManagerFragment);
                    mDeliveryActivity.replaceFragment(mClassifyManagerFragment);
                }

            } else {
                // For /Music/Rock/, the File path is /Music/Rock and its parent is /Music, so
                // rootPath becomes /Music/. A parent of the bare separator is set directly, which
                // avoids producing a doubled separator.
                if (file.getParent().equals(File.separator)) {
                    setRootPath(File.separator);
                } else {
                    setRootPath(file.getParent() + File.separator);
                }
                // Going back reloads from the storage that tabTag selects.
                presenter.getFileList(getCurrentFilePath());  // 更新文件列表
                filePathAdapter.setPath(getRootPath());  // 更新路径列表
            }
        }
    }

    @Override
    public void updateFileList() {
        presenter.getFileList(getCurrentFilePath());
        // Uses currentFiles, which holds the last filtered list.
        updateFileList(getCurrentFileList());
    }

    @Override
    public void updateFileList(List<File> fileList) {

        // Filtering and sorting are skipped for an empty input. sortSelect values 0 to 3 choose
        // name, type, size or date ordering in the sortUpDown direction, and any other value keeps
        // the filtered order.
        if (fileList.size() > 0) {
            fileList = FileFilterUtil.selectDocumentAndMusic(fileList);
            if (sortSelect == 0) { // 按名字排序
                fileList = FileFilterUtil.orderByName(fileList, sortUpDown);
            } else if (sortSelect == 1) { // 按文件类型排序
                fileList = FileFilterUtil.orderByType(fileList, sortUpDown);
            } else if (sortSelect == 2) { // 按文件大小排序
                fileList = FileFilterUtil.orderBySize(fileList, sortUpDown);
            } else if (sortSelect == 3) { // 按最后修改时间排序
                fileList = FileFilterUtil.orderByDate(fileList, sortUpDown);
            }
            // 通知系统扫描多媒体文件
            FileFilterUtil.notifySystemToScan(getContext(), fileList);
        }

        // currentFiles always holds the latest filtered list, even when it is empty.
        currentFiles = fileList;
        fileListAdapter.updateData(fileList);  // 更新列表

        // The size is checked after filtering, so a directory that has only files outside the book
        // and music filter still shows the empty tip and hides the action buttons.
        if (fileList.size() > 0) {
            layoutTips.setVisibility(View.GONE);
            setBtnVisibility(View.VISIBLE);
        } else {
            setBtnVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText(getListDataNone());
        }
    }

    @Override
    public void updateFileListByFilter(List<File> fileList) {
        // Filter results go straight to the adapter without sorting and without replacing
        // currentFiles, so the next updateFileList brings back the full listing.
        fileListAdapter.updateData(fileList);
    }

    @Override
    public void select() {
        super.select();
        setEditStatus(FileListAdapter.EDIT);  // 改变适配器状态
    }


    @Override
    public void cancelStatus() {
        super.cancelStatus();

        // The guard covers calls that arrive before initView has built the adapter. When the
        // adapter exists, initMap runs before the status goes back to NORMAL.
        if( fileListAdapter != null){
            fileListAdapter.initMap();
            // NORMAL is the status that cancelStatus sets, the counterpart of EDIT in select().
            setEditStatus(FileListAdapter.NORMAL);  // 改变适配器状态
        }

    }

    @Override
    public List<File> getSelectedFile() {
        return fileListAdapter.getSelectedFiles();
    }


    public String getRootPath () {
        return rootPath;
    }

    public void setRootPath (String rootPath) {
        this.rootPath = rootPath;
    }

    public String getListDataNone() {
        return listDataNone;
    }
}
