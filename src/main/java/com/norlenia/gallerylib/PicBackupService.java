/*
 * A bound service that backs up gallery images to a backup directory and restores them, handing
 * the copying to FileUtil's multi-threaded engine. onBind stores the directory and key from the
 * intent. The binder's backup or recovery call resets the counters through start and then launches
 * the engine, and the shared listener counts finished files until done reaches total. progress and
 * isComplete are volatile so that binder callers see current values, while the counting is
 * synchronized.
 */
package com.norlenia.gallerylib;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片备份与恢复 service。备份目录 path 须含 "gallery/" 段：备份时图片按其在 Constants.BASE_PATH
 * 下的相对路径存为 path/相对路径.bac (文件前写入 aesEncryption)，恢复时取 "gallery/" 之后的部分
 * 写回 Constants.BASE_PATH 下。
 */
public class PicBackupService extends Service {

    private static final String TAG = "PicBackupService";
    private static final int THREAD_NUM = 3;

    private String backPath;
    private String aesEncryption;
    /**
     * Percent from 0 to 100, as returned by getProgress.
     */
    private volatile int progress = 0;
    private volatile boolean isComplete = false;
    private int total;
    private int done;
    /**
     * Set only by a recovery run; onFileDone scans these files when it is non-null, so
     * backupPictures clears it.
     */
    private List<File> restoreFiles;

    @Override
    public IBinder onBind(Intent intent) {
        // Both extras are read on each bind, so the directory and key come from the intent of the
        // latest bind.
        backPath = intent.getStringExtra("path");
        aesEncryption = intent.getStringExtra("aesEncryption");
        // FileUtil 把相对路径直接接在目录后面，目录须以 "/" 结尾
        if (backPath != null && !backPath.endsWith("/")) {
            backPath += "/";
        }
        LogUtil.i(TAG, "onBind backPath " + backPath);
        return new BackupRecoverBinder();
    }

    public class BackupRecoverBinder extends Binder {

        public void backup() throws RemoteException {
            backupPictures();
        }

        public void recovery() throws RemoteException {
            recoverPictures();
        }

        public int getProgress() throws RemoteException {
            return progress;
        }

        public boolean isDone() throws RemoteException {
            return isComplete;
        }

        /**
         * Only stops the engine's threads; progress and isComplete keep their current values.
         */
        public void cancel() throws RemoteException {
            FileUtil.stopThread();
        }
    }

    private void backupPictures() {
        List<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // 只备份 BASE_PATH 下的图片，其余的无法按相对路径放进备份目录
                if (path != null && path.startsWith(Constants.BASE_PATH + "/")) {
                    paths.add(path);
                }
            }
            cursor.close();
        }
        LogUtil.i(TAG, "backup pictures: " + paths.size());
        // Without this reset, a list left over from an earlier recovery would trigger media scans
        // at the end of a backup.
        restoreFiles = null;
        // The engine is started only when there is at least one file; with none, start has already
        // marked the run complete.
        if (start(paths.size())) {
            FileUtil.setThreadNum(THREAD_NUM, FileUtil.BACKUP_THREAD);
            FileUtil.multiBackupFiles(paths, backPath, progressListener, aesEncryption, this);
        }
    }

    private void recoverPictures() {
        restoreFiles = FileUtil.getDirAllFiles(backPath);
        // A null file list counts as zero files, so the run completes at once.
        if (start(restoreFiles == null ? 0 : restoreFiles.size())) {
            FileUtil.setThreadNum(THREAD_NUM, FileUtil.RECOVERY_THREAD);
            FileUtil.multiCopyDir(this, backPath, Constants.BASE_PATH + "/", progressListener, aesEncryption);
        }
    }

    /**
     * 重置进度；没有文件时直接完成 (引擎不会回调) 并返回 false。
     */
    private synchronized boolean start(int count) {
        total = count;
        done = 0;
        isComplete = count == 0;
        progress = isComplete ? 100 : 0;
        return !isComplete;
    }

    // 引擎每处理完一个文件回调一次；回调的累计值在多线程下不可靠，这里自己计数
    private final FileUtil.getProgress progressListener = new FileUtil.getProgress() {
        @Override
        public void onProgress(int count) {
            onFileDone();
        }
    };

    private synchronized void onFileDone() {
        done++;
        // Integer percent, e.g. 2 of 3 files gives 66; it reaches 100 only when the last file is
        // done.
        progress = done * 100 / total;
        // The scan and the completion flag run only for the callback that brings done up to total.
        if (done < total) {
            return;
        }
        if (restoreFiles != null) {
            // 让媒体库收录恢复出的图片 (文件名同 FileUtil.RecoveryThread 的算法)
            for (File file : restoreFiles) {
                String path = FileUtil.getRealNewPath(file.getPath(), Constants.BASE_PATH + "/");
                // Strips the .bac suffix that backup adds, e.g. a/b.jpg.bac is scanned as a/b.jpg.
                FileUtil.notifySystemToScan(this, path.endsWith(".bac") ? path.substring(0, path.length() - 4) : path);
            }
        }
        // Set after the scan loop, so isDone turns true only once every scan request has been
        // issued.
        isComplete = true;
    }
}
