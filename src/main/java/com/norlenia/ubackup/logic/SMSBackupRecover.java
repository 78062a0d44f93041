/*
 * Runs an SMS backup or restore by binding to SmsService and driving its binder once the
 * connection arrives. start() reads the action type from DataManager and builds an Intent carrying
 * a storage path and a password-derived value, then binds. The connection callback reads the
 * action type again and calls backup or recovery with the device brand number, model and version.
 * getProgress polls the binder, and cancel unbinds and tells the service to stop. The binder
 * reference and the bound flag are shared by these calls, so progress reads 0 until the service
 * has connected.
 */
package com.norlenia.ubackup.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.norlenia.smslibs.SmsService;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

/**
 * 短信备份恢复
 */

public class SMSBackupRecover implements IBackupRecover {
    private static final String TAG = "ZsBackup.SMSB_L";
    private Context mContext;
    private ApplicationBean mApplicationBean;
    /**
     * Set only in onServiceConnected and cleared on disconnect or cancel; while it is null
     * getProgress reports 0 and cancel skips the service call.
     */
    private SmsService.BackupRecoverBinder backupRecover;
    private ServiceConnection serviceConnection;
    /**
     * Records that bindService was called, so cancel unbinds at most once per start.
     */
    private boolean bound;

    public SMSBackupRecover(Context mContext, ApplicationBean applicationBean) {
        this.mContext = mContext;
        this.mApplicationBean = applicationBean;
    }

    @Override
    public void start() {
        // A new connection is built on every start, and the callback reads the action type when
        // the connection arrives, not when start ran.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    try {

                        // Casting the IBinder to a concrete binder class only works when the
                        // service is bound inside the same process.
                        backupRecover = (SmsService.BackupRecoverBinder) iBinder;
                        backupRecover.backup(mContext, SystemUtil.getDeviceNum(BaseApplication.deviceInfo.getDeviceBrand()),
                                BaseApplication.deviceInfo.getSystemModel(),
                                BaseApplication.deviceInfo.getSystemVersion());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    try {
                        backupRecover = (SmsService.BackupRecoverBinder) iBinder;
                        backupRecover.recovery(mContext, SystemUtil.getDeviceNum(BaseApplication.deviceInfo.getDeviceBrand()),
                                BaseApplication.deviceInfo.getSystemModel(),
                                BaseApplication.deviceInfo.getSystemVersion());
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
        Intent intent = new Intent(mContext, SmsService.class);
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            // With no bean nothing is bound, so backupRecover stays null and getProgress keeps
            // returning 0.
            if (mApplicationBean == null) {
                LogUtil.d(TAG, ".newBackupApp() mApplicationBean==null");
            } else {
                // The password file is decrypted with AES, and the result is passed through
                // SystemUtil.getEncryption before it goes to the service as the "aesEncryption"
                // extra.
                String aesEncryption = SystemUtil.getEncryption(FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
                // The path is the suggested storage root, then the fixed app data folder, then the
                // bean's backup file; a root of "/storage/emulated/0" and a file of "/sms" give
                // "/storage/emulated/0/Android/data/com.norlenia.ubackup/backup/data/sms".
                intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + mApplicationBean.getBackupAbsoluteFile());
                intent.putExtra("aesEncryption", aesEncryption);
                mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bound = true;
            }
        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            String aesEncryption = SystemUtil.getEncryption(FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
            // A restore uses the bean's recover file instead of its backup file, under the same
            // folder.
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + mApplicationBean.getRecoverAbsoluteFile());
            intent.putExtra("aesEncryption", aesEncryption);
            mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        } else {
            // Any other action type only logs, and nothing is bound.
            LogUtil.d(TAG, "actionType : " + actionType);
        }
    }


    @Override
    public int getProgress() {
        int progress = 0;
        // For example, a reported 80 with isDone true becomes 100, while -1 with isDone true stays
        // -1.
        if (backupRecover != null) {
            try {
                progress = backupRecover.getProgress();
                // a failed run (-1, e.g. a file it cannot decrypt) stays failed when done
                if (backupRecover.isDone() && progress != -1) {
                    progress = 100;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return progress;
    }

    @Override
    public void cancel() {
        // Unbinding comes first, then the service is told to cancel, and the reference is dropped
        // so later getProgress calls return 0.
        if (bound) {
            mContext.unbindService(serviceConnection);
            bound = false;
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
