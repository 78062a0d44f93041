/*
 * Browses the external SD card as a folder tree and lets the user open, send or delete the files
 * in it. A relative rootPath is appended to the storage root from DeviceUtils to form each listing
 * request sent to DeliveryPresenter, which is built with this fragment. updateFileList(List)
 * filters a listing to documents and music, sorts it, stores it in currentFiles and shows it in
 * FileListAdapter. Folder taps, path-bar taps and back presses each rewrite rootPath and request
 * the new folder. Selection mode is entered through select() and left through cancelStatus(),
 * which the send and delete flows call when they are done.
 */
package com.norlenia.ubackup.modules.delivery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.previewlibrary.GPreviewBuilder;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.GalleryViewInfo;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.modules.delivery.adapter.FilePathAdapter;
import com.norlenia.ubackup.music.AudioPreview;
import com.norlenia.ubackup.recent.RecentFragment;
import com.norlenia.ubackup.service.UploadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeleteFileUtil;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileFilterUtil;
import com.norlenia.ubackup.util.ToastUtils;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDFileManagerFragment extends BaseFileManagerFragment implements View.OnClickListener {
    private static final String TAG = SDFileManagerFragment.class.getSimpleName();

    private ViewGroup layoutTips;

    private TextView tvTips;
    private ImageView ivTips;

    private static final int REQUEST_CODE = 917;
    public static final String SOURCE_PATH = "source_path";

    public static int tabTag=0;

    public RelativeLayout rlFilePath;

    private RecyclerView mRvFilePath;

    private RecyclerView mRvFile;

    public FileListAdapter fileListAdapter;
    private FilePathAdapter filePathAdapter;

    private String searchText; // 过滤文本

    private DataManager dataManager;
    /**
     * Path relative to the storage root. It is "/" at the top, and the folder and back handlers
     * keep it ending in a separator so that a folder name plus separator can be appended, e.g. "/"
     * becomes "/Music/".
     */
    private String rootPath = File.separator;

    /**
     * Text that updateFileList shows, through getListDataNone, when nothing is left to list.
     */
    public String listDataNone = "没有图书或音乐文件";

    /**
     * Last list given to updateFileList(List), after filtering and sorting. It starts empty, and
     * deleteFiles and updateFileList() redraw from it.
     */
    public List<File> currentFiles = new ArrayList<>();

    public UploadFileManager uploadFileManager;

    public DeliveryPresenter presenter; // 当前外部存储分类管理的fragment持有的presenter
    private Map<Integer,Integer> filterMap;

    @Override
    protected void initView() {

        layoutTips = (ViewGroup) root.findViewById(R.id.layout_tips);
        TextView mTvTitle2 = (TextView) root.findViewById(R.id.tv_title2);
        mTvTitle2.setVisibility(View.VISIBLE);
        ivTips = (ImageView) root.findViewById(R.id.iv_tips);
        tvTips = (TextView) root.findViewById(R.id.tv_tips);
        rlFilePath = (RelativeLayout) root.findViewById(R.id.rl_file_path);
        mRvFilePath = (RecyclerView) root.findViewById(R.id.rv_file_path);
        mRvFile = (RecyclerView) root.findViewById(R.id.rv_file);

        // 添加删除按钮的点击事件
        deleteBtn.setOnClickListener(this);

        fileListAdapter = new FileListAdapter(getActivity(), this, FileListAdapter.SELECTED_MODE);
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFile.setAdapter(fileListAdapter);

        // 设置文件路径列表适配器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFilePath.setLayoutManager(linearLayoutManager);
        filePathAdapter = new FilePathAdapter(getActivity(), FilePathAdapter.SDCARD);
        mRvFilePath.setAdapter(filePathAdapter);
        // The path bar starts at rootPath, which is "/" on a fresh fragment.
        filePathAdapter.setPath(getRootPath());

        tvTitle.setText("外部存储");
        // These three labels and the delete button all go to onClick below, which branches on the
        // view id.
        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvDelivery.setOnClickListener(this);

        mTvTitle2.setText("外部存储");
        // 初始化标题
        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("外部存储");
        mToolbar.setNavigationIcon(R.drawable.ic_back);

        // 处理返回按钮事件
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed, so it clears the selection, climbs
                // one folder or leaves the fragment at the root, just as back does.
                onBackPressed();
            }
        });
        setTitleCenter(mToolbar);
        ((DeliveryActivity)getActivity()).setBottomViewVisibility(false);

    }

    @Override
    protected void initData() {
        dataManager = DataManager.getInstance();
        presenter = new DeliveryPresenter(this);

        uploadFileManager = UploadFileManager.getInstance(getContext()); // 获取UpLoad管理单例

        boolean isHasSD = DeviceUtils.isExistExternalSd(getContext()); // 是否存在外部SD卡

        // With a card present, the first listing is requested for the storage root plus "/".
        // Otherwise the path bar and bottom buttons are hidden and only the no-card tip shows.
        // This branch uses views looked up in initView, so initView must already have run.
        if (isHasSD) {
            presenter.getFileList(DeviceUtils.getSuggestStoragePath(getContext())+rootPath);
        } else {
            rlFilePath.setVisibility(View.GONE); // 没有SD卡就不显示路径栏
            layoutTips.setVisibility(View.VISIBLE); // 设置无数据显示
            setBtnVisibility(View.GONE); // 隐藏底栏

            ivTips.setImageResource(R.drawable.ic_transfer_card);
            tvTips.setText("您还没插入SD卡");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 获取当前文件列表
    @Override
    public List<File> getCurrentFileList(){
        return currentFiles;
    }

    @Override
    protected void initListener() {
        // A path-bar tap jumps straight to that folder. rootPath is replaced, the listing is
        // reloaded, and the simulated cancel tap clears any marks, so no selection carries over
        // into the new folder.
        filePathAdapter.setListener(new FilePathAdapter.OnPathClickListener() {
            @Override
            public void OnClick(String path) {
                setRootPath(path);
                // 选择文件地址，刷新文件列表
                presenter.getFileList(DeviceUtils.getSuggestStoragePath(getContext())+path);
                // 模拟点击了取消按钮
                tvCancel.performClick();
                LogUtil.e(TAG, "rootPath:" + getRootPath());
            }
        });



        fileListAdapter.setListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, File file) {
                // Files are handed to a viewer, while folders are entered by the else branch.
                if (!file.isDirectory()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    //判断category
                    if (FileFilterUtil.isMusicFile(file)) {

                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "audio/*");
                        // On a pocket device the intent is pinned to AudioPreview, so the in-app
                        // player opens the track.
                        if (AppUtils.isPocketDevice()) {
                            intent.setClass(getActivity(), AudioPreview.class); // 启动AudioPreview页面
                        }
                    } else if (FileFilterUtil.isPictureFile(file)) {

                        if (AppUtils.isPocketDevice()) { // 使用预览库显示图片
                            GalleryViewInfo galleryViewInfo = new GalleryViewInfo(file.getPath());
                            GPreviewBuilder.from(getActivity())
                                    .setSingleData(galleryViewInfo)
                                    .setCurrentIndex(0)
                                    .setType(GPreviewBuilder.IndicatorType.Number)
                                    .start();
                            // Returns early because the gallery library opens its own screen; the
                            // intent built above is never started.
                            return;
                        } else {
                            Uri uri = Uri.fromFile(file);
                            intent.setDataAndType(uri, "image/*");
                        }

                    } else if (FileFilterUtil.isBooksFile(file)) {

                        intent.setDataAndType(Uri.fromFile(file), "text/plain");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), FileFilterUtil.getMimeType(file));
                    }

                    // If no installed app handles the type, startActivity throws
                    // ActivityNotFoundException and the user sees a toast instead of a crash.
                    try {
                        startActivity(intent); // 这里隐式跳转不同页面
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ToastUtils.showToast("没有找到应用打开");
                    }

                } else {
                    // Descending appends the folder name: rootPath "/" plus folder "Music" gives
                    // "/Music/". The request then goes to the storage root plus that path, and the
                    // path bar follows.
                    setRootPath(getRootPath() + file.getName() + File.separator);
                    presenter.getFileList(DeviceUtils.getSuggestStoragePath(getContext()) + rootPath);
                    filePathAdapter.setPath(getRootPath());
                }
            }

            @Override
            public void OnLongClick() {
                // A long press on a row enters selection mode through this fragment's select().
                SDFileManagerFragment.this.select();
            }
        });
    }

    // 处理点击事件，删除、传送、编辑功能
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_transfer: // 1.传送的点击事件
                deliveryFiles();

                // deliveryFiles already resets the selection on success; this call also resets it
                // after the error toasts.
                cancelStatus(); // 初始化
                break;

            case R.id.tv_cancel: // 2.取消的点击事件
                cancelStatus();
                break;

            case R.id.tv_select: // 3.选择的点击事件
                // select() must run first so the adapter is in selection mode (EDIT) before every
                // item is marked.
                this.select();
                this.selectedAll();
                break;

            case R.id.btn_delete: // 删除的点击事件
                showDeleteDialog(); // 弹出删除确认对话框
                break;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



    // 传送文件
    @Override
    public void deliveryFiles() {

        // A null from getSelectedFile is treated as the folder case and only gets a toast, and an
        // empty list asks the user to pick files. Otherwise the files are queued in the
        // UploadFileManager singleton and UploadManagerService is started to send them.
        if (fileListAdapter.getSelectedFile() == null) {
            Toast.makeText(getActivity(), "暂不支持文件夹传送", Toast.LENGTH_SHORT).show();

        } else if (fileListAdapter.getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要传送的文件", Toast.LENGTH_SHORT).show();

        } else {
            //直接传文件，上传文件列表中添加文件
            uploadFileManager.addShouldUploadFiles(fileListAdapter.getSelectedFile());
            Intent intent = new Intent(getActivity(), UploadManagerService.class);
            getActivity().startService(intent);
            cancelStatus(); // 取消全选状态
        }

    }

    @Override
    public void startDelete() {
        // The selection is reset only when deleteFiles acted, so with nothing selected the user
        // stays in selection mode after the toast.
        if (deleteFiles()) { // 删除已执行时才恢复初始状态
            cancelStatus();
        }
    }

    // 删除选中的文件并刷新列表
    public boolean deleteFiles() {

        // Null and empty selections are both rejected with a toast and return false.
        if (fileListAdapter.getSelectedFiles() == null || fileListAdapter.getSelectedFiles().size() == 0) {
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // DeleteFileUtil gives one result for the whole batch, and the folder is requested
            // again whether or not the delete succeeded.
            boolean del = DeleteFileUtil.delete(fileListAdapter.getSelectedFiles());
            Toast.makeText(getContext(), del?"删除成功":"删除失败", Toast.LENGTH_SHORT).show();

            presenter.getFileList(getCurrentFilePath());
            // Redraws from currentFiles, the list stored by the last update.
            updateFileList(getCurrentFileList());

            return true;
        }
    }

    // 选择全部
    @Override
    public boolean selectedAll() {
        boolean selectedAll;
        // With zero rows nothing is selected and false is returned; otherwise the adapter's own
        // result is passed back.
        if(fileListAdapter.getItemCount()<1){ // 没有列表时不做全选
            selectedAll = false;
        }else{
            selectedAll = fileListAdapter.selectedAll(); // 选择全部文件
        }

        return selectedAll;
    }


    // 设置fileListAdapter的编辑状态
    @Override
    public void setEditStatus(int status) {
        // Does nothing while the adapter is null, that is, before initView has created it.
        if (fileListAdapter != null)
        fileListAdapter.setStatus(status);
    }


    // 处理返回按钮
    @Override
    public void onBackPressed() {
        File file = new File(getRootPath());
        // Back works in stages. In selection mode it only leaves selection. Otherwise it clears
        // the activity's copy and move flags and then either leaves the fragment at the root or
        // climbs one folder.
        if(fileListAdapter.getStatus() == FileListAdapter.EDIT){
            // 处于选中状态清除选中
            tvCancel.performClick();
        }else{

            mDeliveryActivity.setCopyStatus(false);
            mDeliveryActivity.setMoveStatus(false);

            if (getRootPath().equals(File.separator)){
                cancelStatus();
                // At the root the fragment is replaced. RecentFragment is used when the activity
                // says it came from the recent page, and that flag is cleared so the next exit
                // goes to ClassifyManagerFragment.
                if(mDeliveryActivity.isFromRecent){ // 从最近页面进入时返回最近页面
                    RecentFragment mRecentFragment = new RecentFragment();
                    mDeliveryActivity.setCurrentFragment(mRecentFragment);
                    mDeliveryActivity.replaceFragment(mRecentFragment);
                    mDeliveryActivity.isFromRecent = false;
                }else{
                    ClassifyManagerFragment mClassifyManagerFragment = new ClassifyManagerFragment();
                    mDeliveryActivity.setCurrentFragment(mClassifyManagerFragment);
                    mDeliveryActivity.replaceFragment(mClassifyManagerFragment);
                }
            }

            else {
                // new File("/Music/Rock/") drops the trailing separator, so getParent gives
                // "/Music" and rootPath becomes "/Music/". For "/Music/" the parent is "/" itself,
                // which is kept as it is so the path does not become "//".
                if (file.getParent().equals(File.separator)) {
                    setRootPath(File.separator);
                } else {
                    setRootPath(file.getParent() + File.separator);
                }

                presenter.getFileList(DeviceUtils.getSuggestStoragePath(getContext()) + getRootPath());
                filePathAdapter.setPath(getRootPath());

            }


        }
    }


    // 在删除文件后更新列表或者粘贴文件后更新列表
    @Override
    public void updateFileList() {
        // Requests the listing again for the current path, then redraws currentFiles through the
        // same filter and sort.
        presenter.getFileList(getCurrentFilePath());
        updateFileList(getCurrentFileList());
    }

    // 筛选、排序后更新列表
    @Override
    public void updateFileList(List<File> fileList) {

        // Filtering, sorting and the media scan run only for a non-empty list; an empty one goes
        // straight to the empty tip.
        if(fileList.size()>0){
            // If this filter removes every entry, the size check below finds zero and shows
            // listDataNone.
            fileList = FileFilterUtil.selectDocumentAndMusic(fileList);
            // A sortSelect value outside 0 to 3 leaves the filtered order unchanged.
            if(sortSelect == 0){ // 按名称、类型、大小、修改时间排序
                fileList = FileFilterUtil.orderByName(fileList,sortUpDown);
            }else if(sortSelect == 1){
                fileList = FileFilterUtil.orderByType(fileList,sortUpDown);
            }else if(sortSelect == 2){
                fileList = FileFilterUtil.orderBySize(fileList,sortUpDown);
            }else if(sortSelect == 3){
                fileList = FileFilterUtil.orderByDate(fileList,sortUpDown);
            }
            // The listed files are passed to FileFilterUtil.notifySystemToScan on each non-empty
            // refresh.
            FileFilterUtil.notifySystemToScan(getContext(),fileList);
        }

        // 每次更新列表就记录当前的列表，空列表也记录
        currentFiles = fileList;
        fileListAdapter.updateData(fileList);

        // An empty result hides the bottom buttons.
        if (fileList.size() > 0) {
            layoutTips.setVisibility(View.GONE); // 隐藏提示，显示文件内容

            setBtnVisibility(View.VISIBLE);

        } else {
            // 隐藏所有按钮，显示无文件提示
            setBtnVisibility(View.GONE);
            layoutTips.setVisibility(View.VISIBLE);
            ivTips.setImageResource(R.drawable.ic_no_document);
            tvTips.setText(getListDataNone());

        }
    }

    // 更新筛选后的文件列表
    @Override
    public void updateFileListByFilter(List<File> fileList) {
        // Shows a filtered list without touching currentFiles or the tips, so the next
        // updateFileList brings back the full listing.
        fileListAdapter.updateData(fileList);
    }


    // 选择事件，配合长按和单击选择状态
    @Override
    public void select() {
        super.select();
        // The base class's select runs first, then the adapter switches to EDIT so rows show their
        // marks.
        setEditStatus(FileListAdapter.EDIT);
    }

    // 取消选择
    @Override
    public void cancelStatus() {
        // The base reset runs first, then every row's mark is cleared and the adapter goes back to
        // NORMAL. The null check lets this run before initView.
        super.cancelStatus();
        if (fileListAdapter != null) {
            fileListAdapter.initMap(); // 将文件位置设为false
            setEditStatus(FileListAdapter.NORMAL);
        }
    }

    // 获取当前根地址
    @Override
    public String getCurrentFilePath() {
        // Storage root from DeviceUtils plus rootPath, e.g. root plus "/Music/". deleteFiles and
        // updateFileList() reload from it.
        return DeviceUtils.getSuggestStoragePath(getContext()) + rootPath;
    }


    @Override
    protected void finishFresh(){
        // A finished refresh reloads the current folder; doingFresh has nothing to do.
        updateFileList();
    }

    @Override
    protected void doingFresh(){

    }

    // 获得选中的文件
    @Override
    public List<File> getSelectedFile(){
        return fileListAdapter.getSelectedFiles();
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String path) {
        this.rootPath = path;
    }

    public String getListDataNone() {
        return listDataNone;
    }

}
