/*
 * Shows the signed-in user's cloud files in a list that can be sorted, multi-selected, deleted,
 * downloaded or previewed. onResume and refresh call getFileList, which reads the session from
 * shared preferences, fetches one page of files and either sorts and shows them or shows an
 * empty-folder or tap-to-log-in tip. Deleting is a chain of single requests: the selected list is
 * parked in DataManager, and each finished request posts a message that makes MyHandler delete the
 * next file or finish. Downloads and previews hand their files to DataManager and start
 * DownloadManagerService. A preview also shows a waiting dialog and registers DownloadReceiver
 * until a status broadcast arrives.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.adapter.CloudFileListAdapter;
import com.norlenia.ubackup.bean.CloudFileInfo;
import com.norlenia.ubackup.download.downloadmanager.PreviewDownloadFileManager;
import com.norlenia.ubackup.http.BaseResponse;
import com.norlenia.ubackup.http.NetworkRequest;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.service.DownloadManagerService;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.TransferManagerActivity;
import com.norlenia.ubackup.util.AppUtils;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.NetworkUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Edit mode is kept in the adapter's status, NORMAL or EDIT; select() enters it and cancelStatus()
 * leaves it and resets the adapter's selection map.
 */
public class CloudFileManagerFragment extends BaseFileManagerFragment implements View.OnClickListener {
    private static final String TAG = CloudFileManagerFragment.class.getSimpleName();
    public static final String SOURCE_PATH = "source_path";
    private RecyclerView mRvFile;
    private RecyclerView mRvFilePath;
    private RelativeLayout rlFilePath;
    private ViewGroup layoutTips;
    private static final int REQUEST_CODE = 917;

    private ImageView ivTips;
    private TextView tvTips;
    /**
     * Relative folder appended to the device's suggested storage root by getCurrentFilePath;
     * File.separator keeps the joins platform-correct.
     */
    private String rootPath = "/Android/data/com.norlenia.ubackup" + File.separator + "files" + File.separator;

    private CloudFileListAdapter fileListAdapter;

    private List<CloudFileInfo> currentFiles;

    private String sessionId;
    private String userId;
    /**
     * pageSize and currentPage are passed unchanged to both the list and delete requests, so only
     * the first page of that size is ever requested.
     */
    private int pageSize = 999;
    private int currentPage = 1;
    private String searchText;
    private ProgressDialog progressDialog;
    private DataManager dataManager;

    /**
     * 排序方式
     */
    public static int sortCloudFileSelect=-1;
    /**
     * 1升序，-1降序，默认升序
     */
    public static int sortCloudFileUpDown=1;

    /**
     * Position in the delete chain, shared by deleteFiles, which resets it to 0, and MyHandler,
     * which advances it after each request and resets it when the chain ends.
     */
    int deleteIndex=0;
    /**
     * Posted after every single delete attempt, whether it succeeded, failed or was skipped for
     * lack of network, so the chain always moves on.
     */
    private final static int MSG_PRELOAD_DATA_FINISHED = 0x0a;
    private AlertDialog downloadDialog;
    /**选择过滤器**/
    private Map<Integer, Integer> filterMap;

    /**
     * Item ids for the bottom selection menu built in initView; they only need to be distinct from
     * each other.
     */
    private static final int MENU_DETAILS = 0x000003;
    private static final int MENU_DOWNLOAD = 0x000001;
    private static final int MENU_DELETE = 0x000002;


    @Override
    protected void initView() {
        // Empty or error tip; it is made clickable only when the server rejects the session, and a
        // click then opens the login screen through onClick.
        layoutTips = (ViewGroup) root.findViewById(R.id.layout_tips);
        layoutTips.setOnClickListener(this);
        ivTips = (ImageView) root.findViewById(R.id.iv_tips);
        tvTips = (TextView) root.findViewById(R.id.tv_tips);
        rlFilePath = (RelativeLayout) root.findViewById(R.id.rl_file_path);
        mRvFilePath = (RecyclerView) root.findViewById(R.id.rv_file_path);
        //云盘文件路径先隐藏不显示
        rlFilePath.setVisibility(View.GONE);

        // The file list uses the adapter that also holds the edit status and the selected files
        // read by the menu and button handlers.
        mRvFile = (RecyclerView) root.findViewById(R.id.rv_file);
        fileListAdapter = new CloudFileListAdapter(getActivity());
        fileListAdapter.setFragmentCallback(this);
        mRvFile.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvFile.setAdapter(fileListAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        tvDelivery.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        Toolbar mToolbar = (Toolbar) root.findViewById(R.id.toolbar);
        mToolbar.setTitle("云盘");
        // Replaces whatever items the bottom selection bar held with download, delete and details;
        // each action then leaves edit mode through cancelStatus.
        seletorNavigationView.getMenu().clear();
        seletorNavigationView.getMenu().add(1, MENU_DOWNLOAD, 1, "下载").setIcon(R.drawable.ic_menu_download);
        seletorNavigationView.getMenu().add(1, MENU_DELETE, 1, "删除").setIcon(R.drawable.ic_menu_delete);
        seletorNavigationView.getMenu().add(1, MENU_DETAILS, 1, "详情").setIcon(R.drawable.ic_menu_copy);
        seletorNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    //下载
                    case MENU_DOWNLOAD: {
                        downloadFiles();
                        cancelStatus();
                        result = true;
                        break;
                    }
                    //删除
                    case MENU_DELETE:

                        showDeleteDialog();
                        cancelStatus();
                        result = true;
                        break;
                    //详情
                    case MENU_DETAILS: {
                        // Details are shown only for the first selected file; with nothing
                        // selected the dialog is skipped but edit mode is still left.
                        if (fileListAdapter.getSelectedFile().size() != 0) {
                           FileUtil.showDetailsDialogOfCloud(getActivity(), fileListAdapter.getSelectedFile().get(0));
                        }
                        cancelStatus();
                        result = true;
                        break;
                    }
                }
                return result;
            }
        });

        // The cloud view offers no new-folder action; sort opens showSortDialog and transport
        // opens the transfer screen on its download page.
        mToolbar.getMenu().removeItem(R.id.action_newfolder);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_sort: {
                        showSortDialog(getActivity());
                        break;
                    }
                    case R.id.action_transport: {
                        Intent it = new Intent(getActivity(), TransferManagerActivity.class);
                        it.putExtra("isDownloadFragment", true);
                        startActivity(it);
                        break;
                    }
                }
                return true;

            }
        });

    }

    @Override
    public void showDeleteDialog() {
        // The selection is stored in DataManager before the dialog opens because MyHandler reads
        // the delete list from there, not from this method.
        final List<CloudFileInfo> uploadselectedFiles = fileListAdapter.getSelectedFile();
        DataManager.getInstance().setCloudDeleteFileList(uploadselectedFiles);

        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete, null);
        // Pocket devices get their own dialog layout; both layouts must provide tv_sure and
        // tv_cancel.
        if (AppUtils.isPocketDevice()) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete2, null);
        }
        TextView tvSure = (TextView) view.findViewById(R.id.tv_sure);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming starts the sequential delete of the list captured when the dialog was
                // opened.
                CloudFileManagerFragment.this.startDelete(uploadselectedFiles);
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void initData() {
        // Only caches the DataManager singleton; downloadFiles and previewFiles use this field.
        dataManager = DataManager.getInstance();
    }

    @Override
    public void onResume() {
        // Reloads the list on every resume, so coming back from the login screen shows the newly
        // visible files.
        super.onResume();
        ((DeliveryActivity) getActivity()).setBottomViewVisibility(true);
        getFileList();
    }

    /**
     * Sends one delete request and returns true once it is issued; without a network it shows a
     * toast, still posts the finished message so the chain advances past this file, and returns
     * false.
     */
    private boolean deleteFile(long id) {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
        } else {
            sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            // The session id is read fresh from preferences for each request, so a session cleared
            // by getFileList takes effect here too.
            NetworkRequest.delFile(pageSize, currentPage, sessionId, id,
                    new Observer<BaseResponse<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse<String> stringBaseResponse) {
                            // Any status other than "200" counts as a failed delete, but the chain
                            // continues either way.
                            if (!"200".equals(stringBaseResponse.status)) {
                                Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                            }
                            mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                            mHandler.sendEmptyMessage(MSG_PRELOAD_DATA_FINISHED);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Without a network the tip is hidden and the list left as it was; otherwise the result picks
     * one of three screens described below.
     */
    private void getFileList() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            layoutTips.setVisibility(View.INVISIBLE);
            layoutTips.setClickable(false);
        } else {
            sessionId = SharedPreferencesHelper.getSharedString("sessionId");
            userId = SharedPreferencesHelper.getSharedString("user_id", "0");


            NetworkRequest.userFiles(pageSize, currentPage, sessionId, userId, 1, -1, new Observer<BaseResponse<List<CloudFileInfo>>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(BaseResponse<List<CloudFileInfo>> response) {
                    // Status "200" with files shows the sorted list and the action buttons; "200"
                    // with null or empty data shows a non-clickable empty-folder tip.
                    if (response.status.equals("200")) {
                        if (response.data != null && response.data.size() > 0) {
                            currentFiles = response.data;
                            updateCloudFileList(currentFiles);
                            layoutTips.setVisibility(View.GONE);
                            mRvFile.setVisibility(View.VISIBLE);
                            setBtnVisibility(View.VISIBLE);
                        } else if (response.data == null || response.data.size() == 0) {
                            setBtnVisibility(View.GONE);
                            layoutTips.setVisibility(View.VISIBLE);
                            layoutTips.setClickable(false);
                            mRvFile.setVisibility(View.GONE);
                            ivTips.setImageResource(R.drawable.ic_no_document);
                            tvTips.setText("空文件夹");
                        }
                    } else {
                        // Any other status hides the list and turns the tip into a tap target that
                        // opens the login screen.
                        mRvFile.setVisibility(View.GONE);
                        setBtnVisibility(View.GONE);
                        layoutTips.setVisibility(View.VISIBLE);
                        layoutTips.setClickable(true);
                        ivTips.setImageResource(R.drawable.ic_transfer_cloud);
                        tvTips.setText("点击跳转登录");
                    }

                    // Status "101" also clears the stored session id, so later requests carry an
                    // empty session until the user logs in again.
                    if (response.status.equals("101")) {
                        SharedPreferencesHelper.setSharedString("sessionId", "");
                    }

                }

                @Override
                public void onError(Throwable e) {
                    // A failed request is only logged; the screen keeps whatever state it already
                    // had.
                    LogUtil.e(TAG, e.toString());
                }

                @Override
                public void onComplete() {

                }
            });

        }
    }

    @Override
    protected void initListener() {
        // A long press on any item switches the list into edit mode; a plain click does nothing
        // here.
        fileListAdapter.setListener(new CloudFileListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, CloudFileInfo file) {
            }

            @Override
            public void OnLongClick() {
                select();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_transfer:
                downloadFiles();
                cancelStatus();
                break;
            case R.id.tv_cancel:
                cancelStatus();
                break;
            case R.id.tv_select:
                select();
                selectedAll();
                break;
            case R.id.layout_tips:
                // Only reachable while the tip is clickable, which getFileList allows only after a
                // rejected session.
                startActivity(new Intent(getActivity(), LoginCloudActivity.class));
                break;
            case R.id.btn_delete:
                showDeleteDialog();
                break;

        }
    }

    /**
     * 删除所选文件
     *
     * @param selectedFiles
     */

    private boolean deleteFiles(List<CloudFileInfo> selectedFiles) {
        // An empty selection shows a toast and returns false without opening the progress dialog;
        // otherwise the progress dialog opens and the first file's delete starts the chain.
        int deleteCount = selectedFiles.size();
        if (deleteCount == 0) {
            Toast.makeText(getActivity(), "请选择要删除的文件", Toast.LENGTH_SHORT).show();
        } else {
            preloadDataInThread();
            deleteIndex = 0;
            deleteFile(selectedFiles.get(deleteIndex).getId());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            searchText = data.getStringExtra("search_text");
            searchText = "";
        }
    }

    long backTime = 0;

    @Override
    public void onBackPressed() {
        // In edit mode Back acts like the cancel button; otherwise two presses within 2000 ms
        // close the activity. Example: a press at 10000 ms stores backTime; a second at 11500 ms
        // (gap 1500) finishes, one at 12500 ms (gap 2500) only shows the toast again and restarts
        // the window.
        if (fileListAdapter.getStatus() == CloudFileListAdapter.EDIT) {
            tvCancel.performClick();
        } else {
            if (System.currentTimeMillis() - backTime > 2000) {
                backTime = System.currentTimeMillis();
                Toast.makeText(getActivity(), "再按一次退出应用!", Toast.LENGTH_SHORT).show();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Sorts the given list in place, newest first, then re-sorts by the option in the static
     * sortCloudFileSelect (-1 none, 0 name, 1 type, 2 size, 3 date) in the direction
     * sortCloudFileUpDown (1 or -1). Collections.sort is stable, so files equal under the chosen
     * key keep their newest-first order. Being static, both choices apply to every instance for as
     * long as the process lives.
     */
    public void updateCloudFileList(List<CloudFileInfo> fileList) {
        if (fileList != null) {
            currentFiles = orderByDate(fileList, -1);
            if (sortCloudFileSelect== 0) {
                 currentFiles = orderByName(fileList, sortCloudFileUpDown);
            } else if (sortCloudFileSelect == 1) {
                 currentFiles = orderByType(fileList, sortCloudFileUpDown);
            } else if (sortCloudFileSelect == 2) {
                 currentFiles = orderBySize(fileList, sortCloudFileUpDown);
            } else if (sortCloudFileSelect == 3) {
                 currentFiles = orderByDate(fileList, sortCloudFileUpDown);
            }
            // All order helpers return the very list they were given, so currentFiles and fileList
            // are the same object handed to the adapter.
            fileListAdapter.updateData(currentFiles);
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
        // Returns false on an empty list so the caller is told nothing was selected.
        if (fileListAdapter.getItemCount() < 1) {
            return false;
        }
        return fileListAdapter.selectedAll();
    }

    public void downloadFiles() {
        if (fileListAdapter.getSelectedFile().size() == 0) {
            Toast.makeText(getActivity(), "请选择要传送的文件", Toast.LENGTH_SHORT).show();
        } else {
            downloadFiles(fileListAdapter.getSelectedFile());
        }
    }


    /**
     * The list reaches the download service only through DataManager; the intent carries no
     * extras.
     */
    public void downloadFiles(List<CloudFileInfo> cloudFileInfoList) {
        dataManager.setDownloadFileList(cloudFileInfoList);
        Intent intent = new Intent(getActivity(), DownloadManagerService.class);
        getActivity().startService(intent);

    }


    /**
     * Same hand-off as downloadFiles, but the isPreviewFile extra marks it as a preview and the
     * single file is stored under its own DataManager slot.
     */
    public void previewFiles(CloudFileInfo previewCloudFile) {
        dataManager.setPreviewCloudFile(previewCloudFile);
        Intent intent = new Intent(getActivity(), DownloadManagerService.class);
        intent.putExtra("isPreviewFile",true);
        getActivity().startService(intent);

    }

    @Override
    public List<File> getCurrentFileList() {
        return null;
    }

    @Override
    public void select() {
        super.select();
        tvCancel.setVisibility(View.VISIBLE);
        // Edit mode is set on the adapter after the base class update so the cancel label and
        // tinted buttons match the list state.
        setEditStatus(CloudFileListAdapter.EDIT);
        tvSelect.setTextColor(getResources().getColor(R.color.color_71a0ed));
        tvDelivery.setTextColor(getResources().getColor(R.color.color_71a0ed));
    }

    @Override
    public void setEditStatus(int status) {
        // fileListAdapter is only assigned in initView, so a call before that raises
        // NullPointerException, which is logged and ignored.
        try {
            fileListAdapter.setStatus(status);
        } catch (NullPointerException e) {
            Log.e("nimei", "e =" + e);
        }


    }

    @Override
    public void startDelete() {
    }

    /**
     * Public entry used by the confirm button; the no-argument override does nothing in this
     * fragment.
     */
    public void startDelete(List<CloudFileInfo> cloudFileInfoList) {
        deleteFiles(cloudFileInfoList);
    }

    @Override
    public void cancelStatus() {
        super.cancelStatus();
        // The null check allows a call before initView has created the adapter; the bottom view is
        // shown in either case.
        if (fileListAdapter != null) {
            fileListAdapter.initMap();
            setEditStatus(CloudFileListAdapter.NORMAL);
        }
        mDeliveryActivity.setBottomViewVisibility(true);

    }

    @Override
    public void updateFileList() {
        // Re-sorts the already loaded files without a new request; used by the sort dialog and
        // finishFresh.
        updateCloudFileList(currentFiles);
    }


    @Override
    public String getCurrentFilePath() {
        // Result is the suggested storage root followed by rootPath, with no extra separator
        // between them.
        return DeviceUtils.getSuggestStoragePath(getContext()) + rootPath;
    }

    @Override
    protected void doingFresh() {
        // A refresh fetches from the server, and finishing it only re-sorts what is held in
        // currentFiles.
        getFileList();
    }

    @Override
    protected void finishFresh() {
        updateFileList();
    }

    /**
     * 按名称排序
     */
    public static List<CloudFileInfo> orderByName(final List<CloudFileInfo> fileList, final int up) {
        // up == 1 sorts A to Z ignoring case; any other value, including -1, sorts Z to A.
        Collections.sort(fileList, new Comparator<CloudFileInfo>() {
            public int compare(CloudFileInfo first, CloudFileInfo second) {
                if (up == 1) {
                    return first.getFileName().compareToIgnoreCase(second.getFileName());
                } else {
                    return -first.getFileName().compareToIgnoreCase(second.getFileName());
                }
            }
        });
        return fileList;
    }

    /**
     * 按时间排序
     */
    public static List<CloudFileInfo> orderByDate(final List<CloudFileInfo> fileList, final int up) {
        Collections.sort(fileList, new Comparator<CloudFileInfo>() {
            public int compare(CloudFileInfo f1, CloudFileInfo f2) {
                // With up == -1, a newer f1 gives diff > 0 and returns -1, so newer files come
                // first; with up == 1 older files come first.
                long diff = f1.getCreateTime() - f2.getCreateTime();
                if (diff > 0) {
                    return up;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -up;
                }
            }
        });
        return fileList;
    }


    /**
     * 按大小排序
     */
    public static List<CloudFileInfo> orderBySize(final List<CloudFileInfo> fileList, final int up) {
        // Same pattern as orderByDate on getDockerSize: up == 1 puts smaller files first, up == -1
        // larger ones.
        Collections.sort(fileList, new Comparator<CloudFileInfo>() {
            public int compare(CloudFileInfo f1, CloudFileInfo f2) {
                long diff = f1.getDockerSize() - f2.getDockerSize();
                if (diff > 0) {
                    return up;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -up;
                }
            }
        });
        return fileList;
    }

    /**
     * 按类型排序
     */
    public static List<CloudFileInfo> orderByType(final List<CloudFileInfo> fileList, final int up) {
        Collections.sort(fileList, new Comparator<CloudFileInfo>() {
            @Override
            public int compare(CloudFileInfo o1, CloudFileInfo o2) {
                // The key is the last three characters of the name, whole names if shorter:
                // "photo.jpeg" gives "peg", "clip.mp4" gives "mp4", "ab" gives "ab". Names are
                // compared case-insensitively, reversed unless up == 1.
                String a1 = o1.getFileName().substring(Math.max(0, o1.getFileName().length() - 3), o1.getFileName().length());
                String a2 = o2.getFileName().substring(Math.max(0, o2.getFileName().length() - 3), o2.getFileName().length());
                if (up == 1) {
                    return a1.compareToIgnoreCase(a2);
                } else {
                    return -a1.compareToIgnoreCase(a2);
                }
            }
        });
        return fileList;
    }

    /**
     * Handler that drives the delete chain; it runs on the thread this fragment is created on.
     */
    MyHandler mHandler = new MyHandler(getActivity());

    private class MyHandler extends Handler {

        WeakReference<Activity> mWeakReference;

        public MyHandler(Activity activity) {
            mWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each MSG_PRELOAD_DATA_FINISHED means the request for the current index is done. With
            // three files the index runs 0, 1, 2 as requests are sent, and the third message
            // raises it to 3, which equals the size and ends the chain.
            switch (msg.what) {
                case MSG_PRELOAD_DATA_FINISHED:
                    deleteIndex++;
                    // The list is re-read from DataManager on every message, so it must stay set
                    // there until the chain finishes.
                    List<CloudFileInfo> mSelectedFile = DataManager.getInstance().getCloudDeleteFileList();
                    Log.e("nimei", "deleteIndex=" + deleteIndex + "   " + mSelectedFile.size());
                    if (deleteIndex < mSelectedFile.size()) {
                        deleteFile(mSelectedFile.get(deleteIndex).getId());
                    } else {
                        // End of the chain: close the progress dialog, release the stored list,
                        // reset the index, leave edit mode and reload the list from the server.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DataManager.getInstance().setCloudDeleteFileList(null);
                        deleteIndex = 0;
                        cancelStatus();
                        getFileList();
                    }
                    break;
            }


        }
    }

    /**
     * Opens the non-cancelable progress dialog that MyHandler dismisses once the last delete
     * completes.
     */
    public void preloadDataInThread() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在删除中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Shows a non-dismissable waiting dialog and registers DownloadReceiver for the preview status
     * broadcast; any exception while building it is only logged.
     */
    public void previewDownFileInThread() {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_previewing, null);
            if (AppUtils.isPocketDevice()) {
                ((TextView) view.findViewById(R.id.tv_enter)).setBackground(null);
                ((TextView) view.findViewById(R.id.tv_enter)).setTextColor(Color.BLACK);
                ((RelativeLayout) view.findViewById(R.id.dialog_Layout)).setBackground(new ColorDrawable(Color.TRANSPARENT));
            }
            alertDialog.setView(view);
            downloadDialog = alertDialog.create();
            downloadDialog.setCanceledOnTouchOutside(false);
            ((TextView) view.findViewById(R.id.tv_enter)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        downloadDialog.dismiss();
                        // Cancelling stops waiting: the receiver is unregistered and every preview
                        // download is cancelled; exceptions, such as unregistering a receiver that
                        // is no longer registered, are ignored.
                        mDeliveryActivity.unregisterReceiver(mDownloadReceiver);
                        PreviewDownloadFileManager.getInstance(getActivity()).cancelAll();
                    } catch (Exception e) {

                    }

                }
            });

            // Non-pocket devices get a transparent window so the layout's own background shows;
            // pocket devices clear the layout backgrounds instead.
            if (!AppUtils.isPocketDevice()) {
                downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }


            downloadDialog.show();
            // One receiver object is reused across previews; it is registered again on each call
            // because it unregisters itself after each broadcast.
            if (mDownloadReceiver == null) {
                mDownloadReceiver = new DownloadReceiver();
            }
            IntentFilter it = new IntentFilter();
            it.addAction("send_download_file_status");
            mDeliveryActivity.registerReceiver(mDownloadReceiver, it);

        } catch (Exception e) {
            Log.e("nimei", "e = " + e);
        }

    }



    /**
     * Changing the radio choice re-sorts at once and keeps the dialog open; the up and down
     * buttons set the direction, re-sort and close it.
     */
    @Override
    public void showSortDialog(Context context){
        final Dialog dialog = new Dialog(context, R.style.BottomDialog);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sort_filelist, null);
        if (AppUtils.isPocketDevice()) {
            view = LayoutInflater.from(context).inflate(R.layout.dialog_sort_filelist2, null);
        }
        TextView view1 = (TextView) view.findViewById(R.id.tv_warning);
        TextView tvUp = (TextView) view.findViewById(R.id.tv_up);
        TextView tvDown = (TextView) view.findViewById(R.id.tv_down);
        dialog.setContentView(view);


        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        radioType = (RadioButton) view.findViewById(R.id.radio_type);
        radioName = (RadioButton) view.findViewById(R.id.radio_name);
        radioSize = (RadioButton) view.findViewById(R.id.radio_size);
        radioTime = (RadioButton) view.findViewById(R.id.radio_time);

        // Pre-checks the saved option; with -1 no button is checked.
        switch (sortCloudFileSelect) {
            case 1:
                radioType.setChecked(true);
                break;
            case 0:
                radioName.setChecked(true);
                break;
            case 2:
                radioSize.setChecked(true);
                break;
            case 3:
                radioTime.setChecked(true);
                break;
        }


        // The listener is attached after the pre-check above, so opening the dialog does not
        // trigger a re-sort.
        radioGroup.setOnCheckedChangeListener(listener2);


        tvUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sortCloudFileUpDown is static, so the chosen direction also holds the next time
                // the list loads.
                sortCloudFileUpDown = 1;
                updateFileList();
                dialog.dismiss();
            }
        });
        tvDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortCloudFileUpDown = -1;
                updateFileList();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Maps the checked radio id to the sortCloudFileSelect code 0 to 3 used by
     * updateCloudFileList, then re-sorts the loaded files.
     */
    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radio_name){
                sortCloudFileSelect = 0;
                radioName.setChecked(true);
            }else if (checkedId == R.id.radio_type){
                sortCloudFileSelect = 1;
                radioType.setChecked(true);
            }else if (checkedId == R.id.radio_size){
                sortCloudFileSelect = 2;
                radioSize.setChecked(true);
            }else if (checkedId == R.id.radio_time){
                sortCloudFileSelect = 3;
                radioTime.setChecked(true);
            }
            // Ids outside the four buttons leave the option unchanged but still re-sort.
            group.check(checkedId);
            updateFileList();
        }
    };



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a pending preview dialog and drops the receiver registration so neither outlives
        // the fragment.
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        if (mDownloadReceiver != null) {

            if (mDeliveryActivity != null) {
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered, which is the usual case after a broadcast has been handled,
                // so it is caught.
                try {
                    mDeliveryActivity.unregisterReceiver(mDownloadReceiver);
                } catch (Exception e) {

                }

            }


        }


    }

    DownloadReceiver mDownloadReceiver;

    /**
     * Handles the preview download result sent by the download service; it acts only while the
     * waiting dialog exists.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("send_download_file_status")) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                    try {
                        String fileStoreDir = intent.getStringExtra("filePath");
                        // A missing "success" extra counts as false, so the file is opened only
                        // when it exists and success is explicitly true.
                        Boolean success = intent.getBooleanExtra("success", false);

                        // A null "filePath" makes the File constructor throw NullPointerException,
                        // which is caught and logged like any other failure here.
                        File file = new File(fileStoreDir);
                        if (file.exists() && success) {
                            previewFile(file);
                        }
                        Log.e("nimei", "fileStoreDir =" + fileStoreDir + ",success=" + success);
                    } catch (Exception e) {
                        Log.e("nimei", "e = " + e);
                    }
                }
                // Unregisters after handling one status broadcast, so each preview waits for
                // exactly one result.
                try {
                    mDeliveryActivity.unregisterReceiver(mDownloadReceiver);
                } catch (Exception e) {

                }

            }
            // Runs for every broadcast this receiver gets and only re-reads the DataManager
            // singleton into dataManager.
            initData();
        }
    }
}
