/*
 * Backs up or restores contacts by binding to ContactService and driving it through its binder.
 * start fills the intent with the full file path and an encrypted value derived from the password
 * file, then binds. When the connection arrives, onServiceConnected casts the binder and calls
 * backup or recovery with the device number, model and system version. getProgress reads progress
 * from that binder while BackupManager polls it. cancel unbinds and cancels the service job, and
 * BackupManager calls it once each job ends.
 */
package com.norlenia.ubackup.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.norlenia.contactlibs.ContactService;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

public class ContactsBackupRecover implements IBackupRecover {

    private static final String TAG = "ContactsBackupRecover";
    private final ApplicationBean applicationBean;
    private ServiceConnection serviceConnection;
    private Context context;
    /**
     * Set on the main thread when the service connects and cleared on disconnect or cancel; while
     * null, getProgress reports 0.
     */
    private ContactService.BackupRecoverBinder backupRecover;
    /**
     * Records that bindService was called, so cancel unbinds at most once.
     */
    private boolean bound;

    public ContactsBackupRecover(Context context, ApplicationBean applicationBean) {
        this.context = context;
        this.applicationBean = applicationBean;
    }

    @Override
    public void start() {
        // A new connection replaces any earlier one on each start, so cancel only ever unbinds the
        // latest.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Read again when the connection arrives rather than reusing the value read in
                // start.
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
                if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    try {
                        // The cast holds only when the service returns its own local binder class,
                        // which requires it to run in this process.
                        backupRecover = (ContactService.BackupRecoverBinder) service;
                        // The brand is turned into a device number by SystemUtil; model and
                        // version come straight from BaseApplication.deviceInfo.
                        backupRecover.backup(context, SystemUtil.getDeviceNum(BaseApplication.deviceInfo.getDeviceBrand()),
                                BaseApplication.deviceInfo.getSystemModel(), BaseApplication.deviceInfo.getSystemVersion());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    try {
                        backupRecover = (ContactService.BackupRecoverBinder) service;
                        backupRecover.recovery(context, SystemUtil.getDeviceNum(BaseApplication.deviceInfo.getDeviceBrand()),
                                BaseApplication.deviceInfo.getSystemModel(), BaseApplication.deviceInfo.getSystemVersion());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "actionType invalid");
                    return;
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes getProgress fall back to 0.
                backupRecover = null;
            }
        };
        Intent intent = new Intent(context, ContactService.class);
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();

        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            if (applicationBean == null) {
                LogUtil.d(TAG, ".newBackupApp() mApplicationBean==null");
                return;
            } else {

                //密码加密

                String aesKey = FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
                String aesEncryption = SystemUtil.getEncryption(aesKey);
                // Logs only whether the derived value is non-null, never the value itself.
                LogUtil.e("111", "aesEncryption set:" + (aesEncryption != null));
                intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.
                        getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getBackupAbsoluteFile());
                intent.putExtra("aesEncryption", aesEncryption);
                // BIND_AUTO_CREATE starts ContactService if it is not running; the work itself
                // begins in onServiceConnected, after this call has returned.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bound = true;
                LogUtil.e(TAG, "backup aesEncryption111 set = " + (aesEncryption != null));
            }
        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            String aesKey = FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
            String aesEncryption = SystemUtil.getEncryption(aesKey);
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.
                    getAppContext()) + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getRecoverAbsoluteFile());
            intent.putExtra("aesEncryption", aesEncryption);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
            LogUtil.e(TAG, "recover aesEncryption111 set = " + (aesEncryption != null));
        } else {
            // With any other action type nothing is bound, so bound stays false and getProgress
            // keeps returning 0.
            LogUtil.d(TAG, "actionType : " + actionType);
        }
    }

    @Override
    public int getProgress() {
        int percent = 0;
        // isDone forces 100 so a finished job ends polling even if the service's own progress
        // stops below 100, unless the service failed (-1, e.g. a backup file it cannot decrypt);
        // before that 100 is held back, as the file is written only at the end.
        if (backupRecover != null) {
            try {
                // A service value of 100 while isDone is false is capped to 99; once isDone is
                // true it becomes 100. A -1 passes through as -1, which BackupManager counts as
                // failed.
                percent = Math.min(backupRecover.getProgress(), 99);
                if (backupRecover.isDone() && percent != -1) {
                    percent = 100;
                }
            } catch (RemoteException e) {
                // A RemoteException keeps whatever value was read before the failing call, or 0 if
                // the first call failed.
                e.printStackTrace();
            }
        }
        return percent;
    }

    @Override
    public void cancel() {
        // Unbinds only while bound, since unbinding a connection that is not bound
        // throws IllegalArgumentException. Clearing the flag and binder makes a second cancel do nothing.
        if (bound) {
            context.unbindService(serviceConnection);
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
