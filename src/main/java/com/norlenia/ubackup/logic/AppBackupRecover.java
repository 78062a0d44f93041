/*
 * Backs up or restores one installed app's APK, choosing by the action type held in DataManager
 * when start runs. A backup looks up the package's sourceDir through PackageManager and copies
 * that APK under the suggested storage path, then asks the media scanner to index it. A restore
 * builds the same kind of path from the recover file name and hands the APK to the system
 * installer through an ACTION_VIEW intent. BackupManager runs start on its own thread while its
 * worker polls getProgress. setCancel sets a volatile flag that start checks before doing any
 * work.
 */
package com.norlenia.ubackup.logic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.norlenia.ubackup.activity.RecoverDataSelectActivity;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.IOException;

public class AppBackupRecover implements IBackupRecover {
    private static final String TAG = "ZsBackup.AppB";
    private ApplicationBean mApplicationBean;
    private PackageManager mPackageManager;
    private Context mContext;
    /**
     * Written by setCancel from another thread; start reads it once on entry and gives up with -1
     * if it is already true.
     */
    private volatile boolean isCancel;
    private final ActivityManager am;
    /**
     * True only once a backup copy has succeeded; start clears it at the beginning of each run.
     */
    private volatile boolean isStartBakRecData;
    /**
     * Reported through getProgress; the early returns in recover leave it unchanged.
     */
    private int mProgress;

    static private int APKDATAPATH_1 = 1;
    static private int APKDATAPATH_2 = 2;
    static private int APKDATAPATH_3 = 3;
    static private int APKDATAPATH_4 = 4;
    private int mApkDataPath = APKDATAPATH_4;


    /**
     * Keeps the caller's context for PackageManager lookups and for starting the installer
     * activity.
     */
    public AppBackupRecover(Context context, ApplicationBean applicationBean) {
        mContext = context;
        mApplicationBean = applicationBean;
        mPackageManager = mContext.getPackageManager();
        am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void start() {
        isStartBakRecData = false;
        if (isCancel) {
            mProgress = -1;
            return;
        }
        LogUtil.i(TAG, "mApkDataPath : " + mApkDataPath);
        // The action type comes from the shared DataManager singleton at run time, not at
        // construction, so the same object backs up or restores depending on the state when start
        // is called.
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();

        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            isCancel = false;

            // 备份程序
            backupApp();

        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            // 恢复程序
            isCancel = false;
            recover();
        } else {
            LogUtil.e(TAG, "actionType invalid");
        }
    }

    private void backupApp() {   //备份程序（只有安装包）
        if (mApplicationBean == null) {
            LogUtil.d(TAG, ".backupApp() mApplicationBean==null");
            return;
        }
        // backupAbsoluteFile is appended directly to the fixed backup directory string; rootPath
        // only feeds the media-store refresh after the copy.
        final String backupAbsoluteFile = mApplicationBean.getBackupAbsoluteFile();
        final String packageName = mApplicationBean.getPackageName();
        String rootPath = mApplicationBean.getBackupRootPath();
        LogUtil.d(TAG, ".backupApp() rootPath:" + rootPath);

        ApplicationInfo applicationInfo;
        try {
            //获取程序源文件路径sourcedir（/data/app/xxx.apk）
            applicationInfo = mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA |
                    PackageManager.GET_SHARED_LIBRARY_FILES);

            // sourceDir is the path of the installed base APK; getApplicationInfo throws
            // NameNotFoundException when the package is not installed, which ends the backup at
            // -1.
            String sourceDir = applicationInfo.sourceDir;
            // Despite its name, targetFile is the source of the copy and backupFile is its
            // destination.
            final File targetFile = new File(sourceDir);
            // 复制到备份目录下
            File backupFile = new File(DeviceUtils.getSuggestStoragePath(BaseApplication.
                    getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + backupAbsoluteFile);
            LogUtil.i(TAG, ".backupApp() sourceDir:" + sourceDir);
            LogUtil.i(TAG, ".backupApp() backupAbsoluteFile:" + backupAbsoluteFile);


            try {
                // The same full path is rebuilt for the scan call, so both expressions must change
                // together if the backup directory moves.
                FileUtil.copyFileUsingFileChannels(targetFile,
                        backupFile);
                FileUtil.notifySystemToScan(mContext, DeviceUtils.getSuggestStoragePath(BaseApplication.
                        getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + backupAbsoluteFile);
            } catch (IOException e) {
                e.printStackTrace();
                mProgress = -1;
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mProgress = -1;
            return;
        }

        // Reached only after a successful copy; a failed lookup or copy ends at -1.
        isStartBakRecData = true;
        // Refreshes the media store for the bean's root path so the new file becomes visible
        // through it.
        FileUtil.updateFileMediaStore(BaseApplication.getAppContext(), rootPath);
        mProgress = 100;
    }

    private void recover() {  //恢复程序
        // Assembled like the backup path in backupApp: the suggested storage root, the fixed
        // backup directory, then the bean's recover file name.
        final String recoverAbsoluteFile = DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) +
                "/Android/data/com.norlenia.ubackup/backup/data" + mApplicationBean.getRecoverAbsoluteFile();

        LogUtil.d(TAG, ".recover() recoverAbsoluteFile:" + recoverAbsoluteFile);

        final String packageName = mApplicationBean.getPackageName();

        // Each early return below only logs and leaves mProgress as it was.
        if (packageName == null || packageName.isEmpty()) {
            LogUtil.e(TAG, "packageName invalid");
            return;
        }
        if (TextUtils.isEmpty(recoverAbsoluteFile) || recoverAbsoluteFile.isEmpty()) {
            LogUtil.e(TAG, "recoverAbsoluteFile invalid");
            return;
        }

        // The APK must already sit at the assembled path; nothing is copied back before
        // installing.
        File file = new File(recoverAbsoluteFile);
        if (!file.exists()) {
            LogUtil.d(TAG, ".recover() file is not exit");
            return;
        }

        try {
            int installFlags = 0;
            int i = installFlags | 2;
            // isSettingOpen is a static flag on RecoverDataSelectActivity. In both branches 100
            // only means the installer activity was launched, not that the package got installed,
            // since startActivity returns without waiting for the user.
            if (!RecoverDataSelectActivity.isSettingOpen) {
                installApk(file);
                mProgress = 100;
            } else {
                installAuto(file);

                mProgress = 100;
            }

        } catch (Exception e) {
            // Any exception from launching the installer, such as no activity handling the intent,
            // is only printed and mProgress keeps its previous value.
            e.printStackTrace();
        }

    }




    /**
     * getApplicationInfo returns normally for an installed package and throws
     * NameNotFoundException otherwise, which maps to false here.
     */
    private boolean isPackageInstalled() {
        String packageName = mApplicationBean.getPackageName();

        boolean installed = false;
        try {
            mPackageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }


    /**
     * From Android N on, the file is exposed as a content URI from the app's FileProvider with a
     * temporary read grant, because handing out file URIs there raises FileUriExposedException;
     * older releases get a plain file URI. FLAG_ACTIVITY_NEW_TASK is required because mContext
     * need not be an Activity.
     */
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
            Uri apkUri =
                    FileProvider.getUriForFile(mContext, "com.norlenia.ubackup.fileprovider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }

        mContext.startActivity(intent);
    }


    /**
     * 安装
     *
     * @param file 安装包
     */
    public void installAuto(File file) {
        // Builds the same install intent as installApk but always with a file URI and no read
        // grant, whatever the Android version.
        Uri uri = Uri.fromFile(file);
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(localIntent);
    }


    /**
     * 0 while running, 100 when finished, -1 after a start that was already cancelled or a failed
     * backup.
     */
    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public void cancel() {

    }

    /**
     * Only records the flag: the next start call sees it and ends at -1, while a start already
     * past its check runs to completion.
     */
    public void setCancel(boolean cancel) {
        isCancel = cancel;

        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
        if (BackupConst.ActionType.RECOVER.equals(actionType)) {

        } else {
            if (!isStartBakRecData) {
            }

        }
    }


    private void delApp() {
        if (this.isPackageInstalled()) {
            try {
                mPackageManager.deletePackage(mApplicationBean.getPackageName(), new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                        LogUtil.d(TAG, "uninstalled packageName:" + packageName);
                        if (1 == returnCode) {
                            if (isStartBakRecData) {
                            }
                            isCancel = false;
                        }
                    }
                }, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




}
