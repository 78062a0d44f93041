/*
 * Runs a gallery backup or restore by binding to PicBackupService and driving it through its
 * binder. start prepares the connection callback and an intent carrying the target path and an
 * encryption value read from the password file, then binds. When the service connects, the
 * callback casts the binder and calls backup or recovery according to the action type. getProgress
 * polls that binder. cancel unbinds and then tells the binder to stop, leaving no binder behind,
 * so polling afterwards returns 0.
 */
package com.norlenia.ubackup.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.norlenia.gallerylib.PicBackupService;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

public class GalleryBackupRecover implements IBackupRecover {
    private static final String TAG = "ZsBackup.MMGB_L";
    private final ApplicationBean applicationBean;
    private Context context;
    /**
     * Assigned only inside onServiceConnected and cleared on disconnect or cancel. While it is
     * null, no progress can be read.
     */
    private PicBackupService.BackupRecoverBinder backupRecover;
    private ServiceConnection serviceConnection;
    /**
     * True from the bindService call until cancel unbinds. It is never set for an unknown action,
     * so cancel then skips unbindService.
     */
    private boolean bound;

    public GalleryBackupRecover(Context context, ApplicationBean applicationBean) {
        this.context = context;
        this.applicationBean = applicationBean;
    }

    @Override
    public void start() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The action type is read again at connect time, so the call made is chosen by its
                // value when the service connects, not when start ran.
                BackupConst.ActionType actionType = DataManager.getInstance().getActionType();

                if (BackupConst.ActionType.BACKUP.equals(actionType)) {
                    try {
                        // This cast to the service's own binder class only succeeds when the
                        // service hands back its local binder object in this same process.
                        backupRecover = (PicBackupService.BackupRecoverBinder) iBinder;
                        backupRecover.backup();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
                    try {
                        backupRecover = (PicBackupService.BackupRecoverBinder) iBinder;
                        backupRecover.recovery();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.e(TAG, "actionType invalid");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Called when the service connection is lost. From then on getProgress returns 0
                // because no binder is held.
                backupRecover = null;
            }
        };

        Intent intent = new Intent(context, PicBackupService.class);
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();

        // The encryption value is read from the password file on every start and is passed to the
        // service as an extra in both directions.
        String aesEncryption = SystemUtil.getPicEncryption(FileUtil.getContentByAES
                (FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        LogUtil.i(TAG, "aesEncryptionPIC loaded");
        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            // The "path" extra is <suggested storage>/Android/data/com.norlenia.ubackup/backup/data
            // plus a path from the bean; only the bean getter differs between the branches.
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                    + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getBackupAbsoluteFile());
            intent.putExtra("aesEncryption", aesEncryption);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Set right after bindService, before the connection exists, so a cancel issued during
            // the wait still unbinds.
            bound = true;
        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            intent.putExtra("path", DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                    + "/Android/data/com.norlenia.ubackup/backup/data" + applicationBean.getRecoverAbsoluteFile());
            intent.putExtra("aesEncryption", aesEncryption);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        } else {
            // No bind happens here, so backupRecover stays null and getProgress keeps returning 0.
            LogUtil.e(TAG, "actionType invalid");
        }
    }

    @Override
    public int getProgress() {
        int percent = 0;
        if (backupRecover != null) {
            try {
                // The binder's own percentage is read first, and isDone then overrides it. For
                // example, a read of 87 with isDone true gives 100.
                percent = backupRecover.getProgress();
                if (backupRecover.isDone())
                    percent = 100;
            } catch (RemoteException e) {
                // If getProgress itself threw, 0 is returned. If only isDone threw, the percentage
                // already read is kept.
                e.printStackTrace();
            }
        }
        return percent;
    }

    @Override
    public void cancel() {
        // Unbinds while bound, also before the service has connected; clearing the flag makes a
        // repeated cancel skip it.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        if (backupRecover != null) {
            // Tells the binder to cancel through the reference still held. Clearing it afterwards
            // makes later getProgress calls return 0 and repeated cancels do nothing.
            try {
                backupRecover.cancel();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            backupRecover = null;
        }
    }
}
