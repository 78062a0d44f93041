/*
 * Queues pending files for upload to the cloud disk each time the service is started.
 * onStartCommand adds a cloud target entry and reads the saved sessionId. An empty session opens
 * the login screen; otherwise every file in UploadFileManager's pending list must be under 100 MB,
 * and the total must fit the remaining quota read from saved user_data and total_data strings.
 * Files that pass are added to the manager's uploading list, and DestinationPresenter is asked to
 * upload that list only when no upload is already running. Any rejection shows a toast and returns
 * at once, with nothing queued.
 */
package com.norlenia.ubackup.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norlenia.ubackup.bean.FilePathInfo;
import com.norlenia.ubackup.modules.destination.DestinationPresenter;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.utillib.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class UploadManagerService extends Service {
    private static String TAG = UploadManagerService.class.getSimpleName();

    public Context context;
    Intent mIntent;
    /**
     * Gains one cloud entry on every start command and is never cleared here; the loop in
     * onStartCommand reads only index 0, which is the first entry ever added.
     */
    private List<FilePathInfo> filePathInfoList = new ArrayList<>();//文件列表
    private int currentDevice;//存储设备选择
    private String sourcePath;//存放文件目录
    private DestinationPresenter presenter;//发送上传请求对象
    private UploadFileManager uploadFileManager;
    private boolean isFromCloud;//判断是否来自云视



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        context = getApplicationContext();
        initData();

        uploadFileManager = UploadFileManager.getInstance(getBaseContext());

        presenter = new DestinationPresenter();
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        FilePathInfo filePathInfo = new FilePathInfo();
        FilePathInfo filePathInfo2 = new FilePathInfo();
        filePathInfo2.filePathName = "云盘";
        filePathInfo2.filePath = "";
        // Type 3 marks the cloud-disk target that onStartCommand checks for.
        filePathInfo2.filePathType = 3;
        filePathInfoList.add(filePathInfo2);

        // 云盘类型：未登录时跳转登录，否则上传待上传文件
        for (int i = 0; i < 1; i++) {
            if (filePathInfoList.get(i).filePathType == 3) {
                // An empty stored session id is treated as not logged in.
                String sessionId = SharedPreferencesHelper.getSharedString("sessionId", "");
                if (TextUtils.isEmpty(sessionId)) {
                    Intent i2 = new Intent(UploadManagerService.this, LoginCloudActivity.class);
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i2);
                } else {
                    presenter.setContext(getBaseContext());
                    Log.e(TAG,"uploadFileManager getShouldUploadFiles="+uploadFileManager.getShouldUploadFiles().size());
                    if (uploadFileManager.getShouldUploadFiles()!=null) {
                        long fileSizes = 0;
                        for (int i2 = 0; i2 < uploadFileManager.getShouldUploadFiles().size(); i2++) {
                            // Resets each pending file's "<name>_upload" preference to 0 before
                            // the size checks run.
                            SharedPreferencesHelper.setSharedInt(uploadFileManager.getShouldUploadFiles().get(i2).getName() + "_upload", 0);
                            fileSizes += uploadFileManager.getShouldUploadFiles().get(i2).length();
                            // 单个文件不能超过100M
                            if (uploadFileManager.getShouldUploadFiles().get(i2).length() >= 104857600L) {
                                Toast.makeText(getApplicationContext(), "不支持100M以上文件上传", Toast.LENGTH_SHORT).show();
                                return Service.START_NOT_STICKY;
                            }

                        }
                        String useData1="",totalData1="";
                        useData1 = SharedPreferencesHelper.getSharedString("user_data");
                        totalData1 = SharedPreferencesHelper.getSharedString("total_data");
                        Log.e(TAG, "useData1=" + useData1 + "  totalData1=" + totalData1);
                        // The quota check is skipped when the pending files total 0 bytes. A
                        // stored value that is not numeric makes parseLong throw
                        // NumberFormatException.
                        if (fileSizes != 0 && useData1 != null && totalData1 != null) {
                            long useData = Long.parseLong(useData1);
                            long totalData = Long.parseLong(totalData1);
                            // For example, with total 1000 and used 400, 600 bytes remain, so a
                            // 600-byte batch is rejected and a 599-byte batch passes.
                            if (fileSizes >= totalData - useData) {
                                Toast.makeText(getApplicationContext(), "云盘存储空间不足", Toast.LENGTH_SHORT).show();
                                return Service.START_NOT_STICKY;
                            }
                        }
                        // getTopActivity returns "" on failure, which never contains the package
                        // name, so the toast is shown only when the app's own task is in front.
                        String topActivity = getTopActivity(getApplicationContext());
                        Log.e("nimei", "topActivity=" + topActivity);
                        if (topActivity != null) {
                            if (topActivity.contains("com.norlenia.ubackup")) {
                                Toast.makeText(getApplicationContext(), "正在上传，请稍候...", Toast.LENGTH_SHORT).show();
                            }
                        }
                        uploadFileManager.addUploadInfos(uploadFileManager.getShouldUploadFiles());

                        Log.e("nimei", "uploadFileManager.getShouldUploadFiles() =" + uploadFileManager.getShouldUploadFiles().size());
                        Log.e("nimei", "uploadFileManager.addUploadInfos() =" + uploadFileManager.getUploadingList().size());
                        // If an upload is already running, the files are only queued here and no
                        // new upload call is made.
                        if (!UploadFileManager.getInstance(context).isUploading()) {
                            Log.e("nimei", " updateFilesToCloud");
                            presenter.updateFilesToCloud(uploadFileManager.getUploadingList());
                        }
                    }


                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        LogUtil.i(TAG, "onDestroy");
    }


    public void initData() {
        presenter = new DestinationPresenter();
    }

    /**
     * 获取不同存储设备根目录路径
     */
    private String getRootDirectoryPath() {
        String rootPath;
        // 0 selects primary external storage, 1 the suggested storage path and 2 USB storage; any
        // other value falls back to primary external storage.
        switch (currentDevice) {
            case 0:
                rootPath = Environment.getExternalStorageDirectory().toString();
                break;
            case 1:
                rootPath = DeviceUtils.getSuggestStoragePath(this);
                break;
            case 2:
                rootPath = DeviceUtils.getUsbStoragePath(this);
                break;
            default:
                rootPath = Environment.getExternalStorageDirectory().toString();
                break;
        }
        return rootPath;
    }

    /**
     * 判断当前前台运行的 Activity
     *
     * @return 前台运行的Activity
     */
    public static String getTopActivity(Context mContext) {
        try {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningTasks(1) returns at most the most recent task, and on newer Android
            // versions it reports only the caller's own tasks.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (runningTaskInfos != null && runningTaskInfos.size() != 0) {
                // baseActivity is the root activity of that task, not necessarily the one on top.
                return runningTaskInfos.get(0).baseActivity.getClassName();
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "e=" + e);
        }
        // Returned when the task list is empty or the lookup throws.
        return "";
    }


}
