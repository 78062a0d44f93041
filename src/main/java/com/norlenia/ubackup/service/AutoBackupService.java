/*
 * Runs a one-shot automatic backup of system app data when started. onCreate first records the
 * carrier and the BACKUP action in the shared DataManager. It then tries to allow the SMS-writing
 * app op for this package, creates the backup folder and starts a worker thread. That thread loads
 * the system apps list, and only then builds the task list and runs a BackupManager on the thread
 * pool. When the task finishes, the service broadcasts on success, passes the backup folder to
 * FileUtil.scanFile and stops itself.
 */
package com.norlenia.ubackup.service;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.logic.BackupManager;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoBackupService extends Service {

    private static String TAG = "AutoBackupService";
    /**
     * Shared singleton; the worker thread loads the system apps list from it.
     */
    private DataManager dataManager;
    private BackupManager backupManager;
    //是否取消备份和恢复
    private boolean isCancel = false;
    //初始化路径是否成功
    private boolean isInitPathSuccess = true;
    //备份路径
    private String backupRootPath = null;
    //系统应用列表
    private List<ApplicationBean> systemAppsList;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
        dataManager = DataManager.getInstance();
        // Both values are set before the worker thread starts, so they are in place before the
        // backup task is built.
        DataManager.getInstance().setCarrierType(DeviceUtils.CarrierType.CHINA_MOBILE);
        DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
        // Order matters: initFilePath sets backupRootPath before the thread started by initData
        // uses it in initTask.
        initAppOps();
        initFilePath();
        initData();
    }

    private void initData() {
        //启动线程，在后台加载数据，防止ANR
        new Thread() {
            @Override
            public void run() {
                //载入系统应用数据
                systemAppsList = dataManager.getSystemBackupApps(getApplicationContext());
                startBackupRecover();
                super.run();
            }
        }.start();
    }

    private void initAppOps() {
        PackageManager packageManager = getPackageManager();
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);

        String packageName = getPackageName();

        // Any failure, such as a missing package or a SecurityException from setMode, is only
        // logged, so onCreate goes on to the path setup either way.
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);

            // 15 = OP_WRITE_SMS
            int mode = appOps.checkOp(15,
                    info.applicationInfo.uid, packageName);
            Log.v(TAG, packageName + " mode: " + mode);
            // The mode is changed only when it is not already MODE_ALLOWED; every other mode, such
            // as MODE_IGNORED or MODE_ERRORED, is replaced with MODE_ALLOWED.
            if (mode != AppOpsManager.MODE_ALLOWED) {
                Log.v(TAG, packageName + " lost OP_WRITE_SMS:  (fixing)");
                appOps.setMode(15,
                        info.applicationInfo.uid,
                        packageName, AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
            Log.v(TAG, "appOps exception:" + e.toString());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    /**
     * 初始化文件名与根路径
     */
    private void initFilePath() {
        // The folder is the suggested storage path plus this relative path. mkdirs runs only when
        // the folder is missing, so an existing folder leaves isInitPathSuccess at its default
        // true.
        backupRootPath = getSystemAppsRootPath();
        LogUtil.i(TAG, "backupRootPath = " + backupRootPath);
        File rootPath = new File(DeviceUtils.getSuggestStoragePath(this) + backupRootPath);
        if (!rootPath.exists()) {
            isInitPathSuccess = rootPath.mkdirs();
            LogUtil.i(TAG, "isInitPathSuccess = " + isInitPathSuccess);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void startBackupRecover() {
        //创建备份任务管理类
        backupManager = new BackupManager(getApplicationContext(), initTask()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onTotalProgressUpdate(int values) {
                LogUtil.i(AutoBackupService.TAG, "values = " + values);
                super.onTotalProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The total also reaches 100 when the last item failed, so success is reported
                // from the result: the "action_auto_backup" broadcast goes out only then.
                if (result) {
                    Intent intent = new Intent();
                    intent.setAction("action_auto_backup");
                    getApplicationContext().sendBroadcast(intent);
                }
                // Scanning and stopSelf run in both outcomes, so a failed backup still ends the
                // service after one run.
                FileUtil.scanFile(DeviceUtils.getSuggestStoragePath(AutoBackupService.this) + AutoBackupService.this.backupRootPath);
                AutoBackupService.this.stopSelf();
            }
        };
        // 启动AsyncTask
        backupManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //初始化创建任务
    private List<ApplicationBean> initTask() {
        // Mutates each bean from systemAppsList in place, resetting its percent to 0 and setting
        // its root path and target file. It collects those same objects in their loaded order.
        List<ApplicationBean> totalBeans = new ArrayList<>();
        for (ApplicationBean applicationBean : systemAppsList) {
            applicationBean.setPercent(0);
            applicationBean.setBackupRootPath(backupRootPath);
            applicationBean.setBackupAbsoluteFile(getSystemAppsAbsoluteFile(backupRootPath, applicationBean));
            LogUtil.i(TAG, "applicationBean.getBackupAbsoluteFile() = " + applicationBean.getBackupAbsoluteFile());
            totalBeans.add(applicationBean);
        }
        return totalBeans;
    }

    /**
     * 获取系统应用存储的根文件夹
     *
     * @return String
     */
    private String getSystemAppsRootPath() {
        // Relative to the storage path like the backup screen's, and ending in a slash:
        // ConfigManager prepends the storage path.
        return "/Android/data/com.norlenia.ubackup/backup/data/MyBackup/";
    }

    /**
     * 得到系统应用全路径文件名
     *
     * @param rootPath rootPath
     * @return String
     */
    private String getSystemAppsAbsoluteFile(String rootPath, ApplicationBean applicationBean) {
        String fileName = "";
        String absolutePath = "";
        String packageName = applicationBean.getPackageName();
        // Only the bean whose package is the first SYSTEM_APPS package and whose name equals the
        // contact string gets a folder and a file name. Any other bean keeps both empty and maps
        // to "/MyBackup//".
        if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
            if (applicationBean.getName().equals(getString(R.string.contact))) {
                absolutePath = BackupConst.SYSTEM_APPS[0][BackupConst.FOLDER_INDEX];
                fileName = "contact.xml";
            }
        }
        // Creates the per-app folder under the storage root. For a non-matching bean absolutePath
        // is empty, so this is just the root backup folder; the mkdirs result is not checked.
        File file = new File(DeviceUtils.getSuggestStoragePath(this) + rootPath + absolutePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Example: the contact entry gives "/MyBackup/contact/contact.xml", relative to the backup
        // data folder like the backup screen's (ContactsBackupRecover prepends that folder).
        return "/MyBackup/" + absolutePath + "/" + fileName;
    }
}
