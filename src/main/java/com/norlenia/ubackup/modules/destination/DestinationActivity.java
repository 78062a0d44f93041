/*
 * Lets the user choose where selected backup files go, either a local storage folder browsed
 * in-app or the cloud, and hands the transfer, upload or download to DestinationPresenter. The
 * root list shows destination entries. Tapping a non-cloud entry swaps filePathRecycleView to a
 * folder listing and reveals the breadcrumb bar mRvFilePath, whose visibility then decides what
 * confirm and back do. currentDevice and rootPath are shared state: getRootDirectoryPath picks a
 * storage root from currentDevice, and rootPath is the folder appended to that root. The presenter
 * drives the progress dialog through the IView callbacks, and hideProgressDialog closes the
 * screen.
 */
package com.norlenia.ubackup.modules.destination;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.activity.adapter.DestinationChoiceAdapter;
import com.norlenia.ubackup.activity.adapter.RecyclerOnItemClickListener;
import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.modules.delivery.adapter.FileListAdapter;
import com.norlenia.ubackup.modules.delivery.adapter.FilePathAdapter;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.utillib.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DestinationActivity extends BaseActivity
        implements View.OnClickListener,DestinationContract.IView {

    private static final String TAG = DestinationActivity.class.getSimpleName();
    /**
     * filePathRecycleView switches between the destination list and a folder listing, while
     * mRvFilePath shows the current path as a horizontal breadcrumb.
     */
    private RecyclerView filePathRecycleView ,mRvFilePath;
    private DestinationChoiceAdapter rootAdapter;
    private FileListAdapter fileListAdapter;
    private FilePathAdapter filePathAdapter;
    /**
     * Set only when a destination entry is tapped. Type 0 is primary external storage, 1 the
     * suggested storage path, 2 USB storage and 3 the cloud. It defaults to 0, so before any tap
     * getRootDirectoryPath returns external storage.
     */
    private int currentDevice;
    private List<File> currentFiles;
    /**
     * Path relative to the storage root. Directory taps append "name/", so "/Books/" becomes
     * "/Books/Docs/" after tapping Docs.
     */
    private String rootPath = "/Android/data/com.norlenia.ubackup" + File.separator + "files";
    private String sourcePath;
    private DataManager dataManager;
    private DestinationPresenter presenter;
    /**
     * Filled once by listDestinations; confirm reads the isCheck flag of each entry when no folder
     * is being browsed.
     */
    private List<FilePathInfo> filePathInfoList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private boolean isFromCloud;
    private TextView confirm;
    private RelativeLayout rlBack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination);

        // Order matters: initListener needs the adapters built in initView, and listDestinations
        // needs isFromCloud from initData to decide whether the cloud entry is listed.
        initView();
        initData();
        initListener();
        listDestinations();
        // Runs the confirm handler once after listDestinations() has filled filePathInfoList; which
        // branch runs depends on mRvFilePath's visibility from the layout.
        confirm.callOnClick();

    }

    private void initData() {
        // When true, no source path is read and the cloud destination is not offered.
        isFromCloud = getIntent().getBooleanExtra("isFromCloud",false);
        presenter = new DestinationPresenter(this);
        if(!isFromCloud){
            sourcePath = getIntent().getStringExtra("source_path");
            // Expects a source_path extra for local sources. A bare separator is replaced with the
            // storage root, which is external storage here because currentDevice is still 0.
            if (sourcePath.equals(File.separator)){
                sourcePath = getRootDirectoryPath();
            }
        }
    }

    private void initView() {
        // Pushes the top bar down by the status bar height so it is not drawn under the status
        // bar.
        findViewById(R.id.rl_top).setPadding(0,getStatusBarHeight(),0,0);
        filePathRecycleView = (RecyclerView) findViewById(R.id.filePathRecycleView);
        mRvFilePath = (RecyclerView)findViewById(R.id.rv_file_path);

        filePathRecycleView.setLayoutManager(new LinearLayoutManager(this));
        rootAdapter = new DestinationChoiceAdapter(this);
        // These two adapters stay idle until a destination tap swaps fileListAdapter into
        // filePathRecycleView.
        fileListAdapter = new FileListAdapter(this,FileListAdapter.DELIVERY_MODE);
        filePathAdapter = new FilePathAdapter(this,FilePathAdapter.LOCAL);
        filePathRecycleView.setAdapter(rootAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvFilePath.setLayoutManager(linearLayoutManager);
        mRvFilePath.setAdapter(filePathAdapter);

        confirm = (TextView) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this);
        rlBack = (RelativeLayout)findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        dataManager = DataManager.getInstance();
    }

    private void initListener() {
        rootAdapter.setOnItemClickListener(new RecyclerOnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder view, Object obj, int position) {
                FilePathInfo filePathInfo = (FilePathInfo) obj;
                // A cloud entry (type 3) keeps the destination list on screen, so confirm later
                // takes the checked-entry branch instead of the browsed-folder branch.
                currentDevice = filePathInfo.filePathType;
                if (currentDevice != 3){
                    mRvFilePath.setVisibility(View.VISIBLE);
                    // Must run before getFileList, because the listed path is built from both
                    // currentDevice and rootPath. For example, type 0 lists external storage plus
                    // "/Books/".
                    setDeliveryRootPath(currentDevice);
                    getFileList(getRootDirectoryPath()+rootPath);
                    filePathAdapter.setPath(rootPath);
                    filePathAdapter.updatePathType(currentDevice);
                    // onBackPressed swaps rootAdapter back in and hides the breadcrumb.
                    filePathRecycleView.setAdapter(fileListAdapter);
                }
            }
        });

        fileListAdapter.setListener(new FileListAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position, File file) {
                // Only directories are navigated into; tapping a plain file does nothing.
                if (file.isDirectory()){
                    rootPath += file.getName() + File.separator;
                    getFileList(getRootDirectoryPath()+rootPath);
                    filePathAdapter.setPath(rootPath);
                }
            }

            @Override
            public void OnLongClick() {

            }
        });

        filePathAdapter.setListener(new FilePathAdapter.OnPathClickListener() {
            @Override
            public void OnClick(String path) {
                // The clicked breadcrumb path replaces rootPath wholesale, so later directory taps
                // append to that shorter path.
                rootPath = path;
                getFileList(getRootDirectoryPath()+path);
                LogUtil.e(TAG,"rootPath:"+rootPath);
            }
        });
    }
    /**
     * 设置文件储存目录根路径
     * @param currentDevice
     */
    private void setDeliveryRootPath(int currentDevice) {
        // Types 1 and 2 share the same app files folder under different roots. Any other type,
        // such as 3, leaves rootPath unchanged.
        switch (currentDevice){
            case 0:
                rootPath = File.separator + "Books" + File.separator;
                break;
            case 1:
            case 2:
                rootPath = "/Android/data/com.norlenia.ubackup" + File.separator + "files" + File.separator;
                break;
            default:
                break;
        }
    }

    /**
     * Storage root for currentDevice. The confirm handler joins it with rootPath to form the local
     * transfer target.
     */
    private String getRootDirectoryPath() {
        String s = "";
        switch (currentDevice){
            case 0:
                s = Environment.getExternalStorageDirectory().toString();
                break;
            case 1:
                s = DeviceUtils.getSuggestStoragePath(this);
                break;
            case 2:
                s = DeviceUtils.getUsbStoragePath(this);
                break;
            default:
                s = Environment.getExternalStorageDirectory().toString();
                break;
        }
        return s;
    }

    private void listDestinations(){
        DeviceUtils.isExistExternalSd(this);
        DeviceUtils.isudiskExists(this);

        FilePathInfo filePathInfo;
        // Local NoteBook (type 0) is always listed, the cloud (type 3) only for local files.
        filePathInfo = new FilePathInfo();
        filePathInfo.filePathName = "本地";
        filePathInfo.filePath = File.separator+"NoteBook/";
        // The checked-entry branch of confirm uses this as the transfer target instead of the
        // browsed path.
        filePathInfo.rootDirectory = Environment.getExternalStorageDirectory().toString()+filePathInfo.filePath+File.separator;
        filePathInfo.filePathType = 0;
        filePathInfoList.add(filePathInfo);
        // The cloud entry is offered only when the files did not come from the cloud.
        if (!isFromCloud) {
            filePathInfo = new FilePathInfo();
            filePathInfo.filePathName = "云盘";
            filePathInfo.filePath = "";
            filePathInfo.filePathType = 3;
            filePathInfoList.add(filePathInfo);
        }
        rootAdapter.updateData(filePathInfoList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                onBackPressed();
                break;
            case R.id.btn_confirm:
                // A visible breadcrumb means a folder is being browsed, so the target is the
                // storage root plus rootPath; otherwise each checked destination entry is acted
                // on.
                if (mRvFilePath.getVisibility() == View.VISIBLE){
                    if(!isFromCloud){
                        //将选择的文件传输到本地
                        presenter.transferFilesToLocal(dataManager.getDeliveryFiles(),sourcePath,getRootDirectoryPath()+ rootPath);
                    }else {
                        //从云端下载文件到本地
                        presenter.setContext(getBaseContext());
                        // Only a context is handed over; no target folder is passed to the
                        // presenter from here.
                        presenter.downloadFilesFromCloud();
                    }

                }else {
                    // Each checked entry starts its own action, so two checked entries start two
                    // separate operations.
                    for (int i=0;i<filePathInfoList.size();i++){
                        if (filePathInfoList.get(i).isCheck){
                            if (filePathInfoList.get(i).filePathType == 3){
                                //上传到云端
                                String sessionId = SharedPreferencesHelper.getSharedString("sessionId","");
                                // Without a stored session the login screen opens and nothing is
                                // uploaded.
                                if (TextUtils.isEmpty(sessionId)){
                                    startActivity(new Intent(this,LoginCloudActivity.class));
                                }else {
                                    presenter.setContext(getBaseContext());
                                    //检查用户上传的云空间
                                    measureSpace();
                                    // When the delivery list is null, the size checks are skipped
                                    // and updateFilesToCloud still receives null.
                                    if (dataManager.getDeliveryFiles() != null){
                                        long fileSizes = 0;
                                        //每个文件不得大于100M
                                        for (int m=0;m<dataManager.getDeliveryFiles().size();m++){
                                            fileSizes += dataManager.getDeliveryFiles().get(m).length();
                                            // 100 * 1024 * 1024 is 104,857,600 bytes. Because the
                                            // test uses >=, a file of exactly that size is
                                            // rejected, and returning cancels the whole upload,
                                            // not just that file.
                                            if (dataManager.getDeliveryFiles().get(m).length() >= 100 * 1024 * 1024){
                                                Toast.makeText(getApplicationContext(),"不支持100M以上文件上传",Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                        String useData1 = SharedPreferencesHelper.getSharedString("user_data");
                                        String totalData1 = SharedPreferencesHelper.getSharedString("total_data");
                                        // Quota is checked only when both stored values exist and
                                        // the selection has bytes. For example, total 1000 and
                                        // used 900 leave 100, so 100 bytes of files is refused.
                                        if (fileSizes != 0 && useData1 != null && totalData1 != null){
                                            long useData = Long.parseLong(useData1);
                                            long totalData = Long.parseLong(totalData1);
                                            if (fileSizes >= totalData - useData){
                                                Toast.makeText(getApplicationContext(),"云盘存储空间不足",Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }

                                    }
                                    presenter.updateFilesToCloud(dataManager.getDeliveryFiles());
                                }
                            }else {
                                if(!isFromCloud) {
                                    //将选择的文件传输到本地
                                    presenter.transferFilesToLocal(dataManager.getDeliveryFiles(), sourcePath, filePathInfoList.get(i).rootDirectory);
                                }else {
                                    //从云端下载文件到本地
                                    presenter.setContext(getBaseContext());
                                    presenter.downloadFilesFromCloud();
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Lists the folder on the io scheduler and delivers the result on the main thread. A missing
     * path, or one that is not a directory, emits nothing, so the previous listing stays shown.
     */
    private void getFileList(final String filePath) {
        Observable<List<File>> observable = Observable.create(new ObservableOnSubscribe<List<File>>() {
            @Override
            public void subscribe(ObservableEmitter<List<File>> e) throws Exception {
                File root = new File(filePath);
                if (root.exists() && root.isDirectory()) {
                    List<File> fileList = new ArrayList<>();
                    for (int i=0;i<root.listFiles().length;i++){
                        fileList.add(root.listFiles()[i]);
                    }
                    e.onNext(fileList);
                }
            }
        });
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<File>>() {
                    @Override
                    public void accept(List<File> files) throws Exception {
                        fileListAdapter.updateData(files);
                        // An empty folder still clears the adapter but leaves currentFiles holding
                        // the last non-empty listing.
                        if (files.size()>0){
                            currentFiles = files;
                        }
                    }
                });
    }
    @Override
    public void onBackPressed() {
        // Leaving folder view keeps the last currentDevice and rootPath; a later destination tap
        // resets them.
        if (mRvFilePath.getVisibility() == View.VISIBLE){
            mRvFilePath.setVisibility(View.GONE);
            filePathRecycleView.setAdapter(rootAdapter);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void showProgressDialog() {
        Log.d(TAG, "showProgressDialog: ");
        // The dialog is built and shown only once; further calls do nothing while the reference is
        // held.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("正在传送");
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // This only dismisses the dialog. The reference stays set, so
                    // showProgressDialog will not recreate it until hideProgressDialog clears it.
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    public void setProgressPercent(int progress) {
        // Needs showProgressDialog to have run first. Reaching 100 dismisses the dialog but keeps
        // the reference.
        progressDialog.setProgress(progress);
        if (progressDialog.getProgress() == 100){
            progressDialog.dismiss();
        }
    }

    @Override
    public void hideProgressDialog() {
        Log.d(TAG, "hideProgressDialog: ");
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Clearing the reference lets a later showProgressDialog build a new dialog. Finishing
        // means a completed or hidden transfer also closes this screen.
        progressDialog = null;
        finish();
    }

    @Override
    public void uploadFilesResponse(String code) {
        // Code "101" sends the user to log in; any other code is ignored here.
        if (code.equals("101"))
        {
            startActivity(new Intent(this,LoginCloudActivity.class));
            Toast.makeText(this,"请先登录账号",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open dialog from outliving the destroyed activity window.
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }
}
