/*
 * Drives a record backup or restore through the service's binder. The callback calls backup or
 * recover when the service connects, and getProgress polls that binder. Unlike the gallery worker,
 * it keeps no separate bound flag. A non-null serviceConnection marks an issued bind, and start
 * clears it when no bind happens. cancel unbinds first, then tells the binder to stop, and drops
 * both references, so a repeated cancel does nothing. Each poll is logged together with the
 * returned percentage.
 */
package com.norlenia.ubackup.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

import norsato.BackupRecoverService;

/**
 * Same bind-and-poll pattern as GalleryBackupRecover, against norsato's BackupRecoverService.
 * The binder calls also receive a device number derived from the brand, the system model and the
 * context.
 */
public class RecordBackupRecover implements IBackupRecover {

    private static final String TAG = RecordBackupRecover.class.getSimpleName();
    ApplicationBean applicationBean;
    Context context;
    /**
     * Set when the service connects and cleared on disconnect or cancel. While it is null,
     * getProgress reports 0.
     */
    private BackupRecoverService.MyBinder backupRecover;
    /**
     * Non-null only between a bindService call and cancel. cancel uses it as the bound flag.
     */
    private ServiceConnection serviceConnection;

    public RecordBackupRecover(Context context, ApplicationBean applicationBean) {
        this.context = context;
        this.applicationBean = applicationBean;
    }

    @Override
    public void start() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    try {
                        backupRecover = (BackupRecoverService.MyBinder) iBinder;
                        // The device number and system model are computed anew at each connect,
                        // from the brand in BaseApplication's device info.
                        backupRecover.backup
                                (SystemUtil.getDeviceNum
                                        (BaseApplication.deviceInfo.getDeviceBrand()),
                                        SystemUtil.getSystemModel(), context);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    try {
                        backupRecover = (BackupRecoverService.MyBinder) iBinder;
                        backupRecover.recover
                                (SystemUtil.getDeviceNum
                                        (BaseApplication.deviceInfo.getDeviceBrand()),
                                        SystemUtil.getSystemModel(), context);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "actionType invalid");
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                backupRecover = null;
            }
        };
        String aesEncryption = SystemUtil.getPicEncryption(FileUtil.getContentByAES
                (FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        Intent intent = new Intent(context, BackupRecoverService.class);

        // Added before the action type is checked, so the intent carries it even when no bind
        // follows.
        intent.putExtra("aesEncryption", aesEncryption);

        // The direction chooses only which bean path is appended to the storage path; for example,
        // a backup appends getBackupAbsoluteFile.
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                    + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getBackupAbsoluteFile());
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                    + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getRecoverAbsoluteFile());
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Clearing the connection when no bind was made keeps cancel from calling
            // unbindService for a service that was never bound.
            serviceConnection = null;
            LogUtil.e(TAG, "actionType invalid");
        }

    }

    @Override
    public int getProgress() {
        int percent = 0;
        if (backupRecover != null) {
            try {
                // isDone overrides the read percentage with 100. When the binder call throws, the
                // value already read is kept (0 if getProgress threw).
                percent = backupRecover.getProgress();
                if (backupRecover.isDone())
                    percent = 100;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        LogUtil.e(TAG, "getProgress: " + percent);
        return percent;
    }

    @Override
    public void cancel() {
        // Unbinding happens before the binder cancel. The binder reference held here is still used
        // for that cancel afterwards.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (backupRecover != null) {
            try {
                backupRecover.cancel();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            backupRecover = null;
        }
    }
}
