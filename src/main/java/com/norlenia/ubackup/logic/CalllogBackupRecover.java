/*
 * Call-log job whose start only picks the bean's backup or recover file name by the DataManager
 * action type, and for a restore reads a key from the password file and turns it into an encrypted
 * value with SystemUtil. It then builds a ServiceConnection with empty callbacks that is never
 * bound, so getProgress always reports 0 and cancel does nothing.
 */
package com.norlenia.ubackup.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;
import com.norlenia.utillib.LogUtil;

public class CalllogBackupRecover implements IBackupRecover {

    private final ApplicationBean applicationBean;
    private ServiceConnection serviceConnection;
    private Context mContext;
    private int mProgress;
    public static final String TAG = "CalllogBackupRecover";

    public CalllogBackupRecover(Context context, ApplicationBean applicationBean) {
        this.mContext = context;
        this.applicationBean = applicationBean;
    }

    @Override
    public void start() {
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
        String path = null;
        String aesEncryption = null;
        if (BackupConst.ActionType.BACKUP.equals(actionType)) {
            path = applicationBean.getBackupAbsoluteFile();
        } else if (BackupConst.ActionType.RECOVER.equals(actionType)) {
            path = applicationBean.getRecoverAbsoluteFile();
            // Read through FileUtil.getContentByAES from the password file path with
            // BackupConst.PWD_TXT, the same two arguments ContactsBackupRecover passes.
            String key = FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT);
            aesEncryption = SystemUtil.getEncryption(key);
        } else {
            LogUtil.e(TAG, "actionType invalid");
            return;
        }
        if (BackupConst.ActionType.BACKUP.equals(actionType)) {

        } else {

        }
        int index = path.lastIndexOf("/");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public void cancel() {

    }
}
