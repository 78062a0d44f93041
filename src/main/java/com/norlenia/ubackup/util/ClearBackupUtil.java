/*
 * Deletes the local backup folder and the password files, and shows a progress dialog that cannot
 * be cancelled while this happens. The dialog lives in one static field shared by all callers.
 * showClearingDialog dismisses any earlier dialog before creating its own, and hide and destroy
 * both dismiss it and clear the field. clearAllData does the deleting on a new thread and calls
 * the listener back on the main thread.
 */
package com.norlenia.ubackup.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.norlenia.ubackup.constance.BackupConst;

import java.io.File;

/**
 * 忘记密码后清除本地备份数据和密码文件
 */
public class ClearBackupUtil {

    private static ProgressDialog mClearingDialog;

    public interface OnClearFinishListener {
        void onClearFinish();
    }

    public static void showClearingDialog(Activity activity) {
        // Dismisses a dialog left from an earlier call, so the field never holds more than one
        // dialog.
        destroyDialog();
        mClearingDialog = new ProgressDialog(activity);
        mClearingDialog.setMessage("正在清除数据...");
        mClearingDialog.setCancelable(false);
        mClearingDialog.show();
    }

    public static void hideClearingDialog(Context context) {
        destroyDialog();
    }

    public static void destroyDialog() {
        if (mClearingDialog != null) {
            if (mClearingDialog.isShowing()) {
                mClearingDialog.dismiss();
            }
            mClearingDialog = null;
        }
    }

    /**
     * 在工作线程删除 <存储>/Android/data/com.norlenia.ubackup/backup 和密码文件，完成后在主线程回调
     */
    public static void clearAllData(final Context context, final OnClearFinishListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File backupDir = new File(DeviceUtils.getSuggestStoragePath(context)
                        + BackupConst.EXTERNAL_PATH + BackupConst.BACKUP_PATH);
                if (backupDir.exists()) {
                    com.norlenia.gallerylib.FileUtil.deleteDir(backupDir);
                }
                for (String name : new String[]{BackupConst.PWD_TXT, BackupConst.SECURITY_TXT, BackupConst.PASS_TIP}) {
                    File file = new File(FileUtil.getPwdFilePath(), name);
                    // Only a file that was actually deleted is rescanned, so files that are
                    // already missing are skipped without error.
                    if (file.delete()) {
                        FileUtil.notifySystemToScan(context, file.getAbsolutePath());
                    }
                }
                // The listener runs on the main thread, so it may update views. It must not be
                // null.
                AppUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClearFinish();
                    }
                });
            }
        }).start();
    }
}
