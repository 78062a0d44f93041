/*
 * Copies one folder between the storage root folder and the app's backup data area. start picks
 * the direction from the action type that DataManager holds at that moment and then runs
 * backupFile or recoverFile. Each of these copies the files, asks the system to scan the result
 * and updates the media store. Only then does it set the progress to 100, which getProgress hands
 * to a poller. A setCancel(true) before start makes start report -1 instead of copying. The
 * progress field holds only 0, -1 or 100.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;

import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.DeliveryFileThread;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.utillib.LogUtil;

public class FileBackupRecover  implements IBackupRecover {

    private Context mContext;

    /**
     * Polled through getProgress. It is 0 until start finishes, 100 after a copy, or -1 when start
     * ran with the cancel flag set.
     */
    private  int mProgress;

    private ApplicationBean mApplicationBean;

    /**
     * Volatile, so a setCancel made on one thread is seen by start running on another.
     */
    private volatile boolean isCancel;

    private static final String TAG="FileBackupRecover";

    /**
     * Cleared at each start and set once a copy has been issued.
     */
    private  volatile boolean isStartBakRecData;

    public FileBackupRecover(Context context,ApplicationBean applicationBean){
        this.mContext=context;
        this.mApplicationBean=applicationBean;
    }

    public void start() {
        isStartBakRecData = false;
        // A cancel flagged before start skips the copy entirely. The resulting -1 is the value
        // pollers treat as failure.
        if (isCancel) {
            mProgress = -1;
        } else {
            // Read at call time from the shared singleton. An action that is neither BACKUP nor
            // RECOVER only logs, and progress stays 0.
            BackupConst.ActionType actionType = DataManager.getInstance().getActionType();
            if(BackupConst.ActionType.BACKUP.equals(actionType)){
                isCancel=false;
                backupFile();

            }else if(BackupConst.ActionType.RECOVER.equals(actionType)){
                isCancel=false;
                recoverFile();
            }else{
                LogUtil.e(TAG,"actionType invalid");
            }
        }
    }
    @Override
    public void cancel() {
    }

    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
        BackupConst.ActionType actionType = DataManager.getInstance().getActionType();

        if (BackupConst.ActionType.RECOVER.equals(actionType) || !isStartBakRecData) {
        }
    }
    @Override
    public int getProgress() {
        return mProgress;
    }
    private	void backupFile(){
        if(mApplicationBean==null){
                LogUtil.i(TAG,".backupApp() mApplicationBean==null");
            }else{
                // Backup copies from root folder/<name> into the backup data folder plus the bean's
                // backup file; recoverFile uses the opposite direction.
                String backupAbsoluteFile=BackupConst.FILE_ROOT_PATH+"/Android/data/com.norlenia.ubackup/backup/data"+mApplicationBean.getBackupAbsoluteFile();
                // 获取要备份文件路径
                String rootPath=FileUtil.getRootFolder().toString()+"/"+mApplicationBean.getName();
                LogUtil.i(TAG,"backupAbsoluteFile:"+backupAbsoluteFile);
                LogUtil.i(TAG,".backupApp() rootPath:"+rootPath);
                DeliveryFileThread.copyFile(rootPath,backupAbsoluteFile);
                FileUtil.notifySystemToScan(mContext,backupAbsoluteFile);
                isStartBakRecData = true;
                FileUtil.updateFileMediaStore(BaseApplication.getAppContext(), backupAbsoluteFile);
                // Set last, so a poller sees 100 only after the copy, scan and media-store calls
                // have all returned.
                mProgress=100;
        }
    }
    private void recoverFile(){
        if(mApplicationBean==null){
            LogUtil.i(TAG,".backupApp() mApplicationBean==null");
        }else{
            // For a restore the destination is the root folder itself. The source is the bean's
            // backup root path.
            String backupAbsoluteFile= FileUtil.getRootFolder().toString();
            // 获取要备份文件路径
            String rootPath=mApplicationBean.getBackupRootPath();
            LogUtil.i(TAG,"backupAbsoluteFile:"+backupAbsoluteFile);
            LogUtil.i(TAG,".backupApp() rootPath:"+rootPath);
            DeliveryFileThread.copyFile(rootPath,backupAbsoluteFile);
            // The scan targets the restored folder under the root. For example, a bean named Docs
            // scans <root>/Docs, while the media-store update below covers the whole root folder.
            FileUtil.notifySystemToScan(mContext,backupAbsoluteFile+"/"+mApplicationBean.getName());
            isStartBakRecData = true;
            FileUtil.updateFileMediaStore(BaseApplication.getAppContext(), backupAbsoluteFile);
            mProgress=100;
        }
    }
}
