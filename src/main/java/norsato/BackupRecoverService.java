/*
 * Bound Service that copies record files in the background, either from the device record
 * directory into the path given at bind time (backup) or from that path back into the record
 * directory (recover). onBind stores path and aesEncryption from the intent and returns MyBinder.
 * Clients call backup or recover, then poll getProgress and isDone, and may call cancel. Each run
 * starts an AsyncTask that clears the flags in onPreExecute, loops over the files in
 * doInBackground checking isCancel and publishing a percentage, and stores its result in isFinish
 * in onPostExecute.
 */
package norsato;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norlenia.utillib.LogUtil;

import java.io.File;

public class BackupRecoverService extends Service {

    private final String TAG = getClass().getSimpleName();
    private String path;
    private String aesEncryption;
    /**
     * Percentage from 0 to 100, written on the main thread by onProgressUpdate and by the early
     * exits.
     */
    private int progress = 0;
    /**
     * Becomes true only when a run goes through every file; a cancelled run or an early exit
     * leaves it false.
     */
    private boolean isFinish = false;
    /**
     * Volatile because cancel() sets it on the caller's thread while the worker thread reads it
     * inside the copy loop.
     */
    public volatile boolean isCancel = false;

    public BackupRecoverService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Both extras are read once at bind time and are null if the intent lacks them; every
        // later backup and recover uses these values.
        path = intent.getStringExtra("path");
        aesEncryption = intent.getStringExtra("aesEncryption");
        return new MyBinder();
    }

    public class MyBinder extends Binder{

        /**
         * Returns as soon as the task is queued, not when copying ends, so completion must be
         * polled.
         */
        public void backup(int deviceBrandNum, String systemModel, Context context) throws RemoteException{
            doBackup(deviceBrandNum, systemModel, context);
        }

        public void recover(int deviceBrandNum, String systemModel, Context context) throws RemoteException{
            LogUtil.e(TAG, "Recording Recover: ");
            doRecover(deviceBrandNum, systemModel, context);
        }

        public int getProgress() throws RemoteException{
            return progress;
        }

        /**
         * After an early exit this stays false while progress is 100, so pollers should check
         * progress as well.
         */
        public boolean isDone() throws RemoteException{
            return isFinish;
        }

        /**
         * Checked only between files, so the current file still finishes. Each new run clears
         * isCancel when its task starts.
         */
        public void cancel() throws RemoteException{
            isCancel = true;
        }

    }


    /**
     * Resolves the record directory for the brand and model; if it is missing, it marks the run
     * cancelled and complete without starting a task.
     */
    @SuppressLint("StaticFieldLeak")
    private void doBackup(int deviceBrandNum, String systemModel, Context context) {

        final String dir = FileUtil.getRecordPath(deviceBrandNum, systemModel);
        LogUtil.e(TAG, "doBackup: " + dir);
        LogUtil.e(TAG, "doBackup: path" + path);
        final File file = new File(dir);
        // No task is queued here, so isCancel stays true until the next run's onPreExecute clears
        // it.
        if (TextUtils.isEmpty(dir) || !file.exists()) {
            isCancel = true;
            progress = 100;
            return;
        }

        AsyncTask<Void, Integer, Boolean> mBacTask = new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                BackupRecoverService.this.isFinish = false;
                BackupRecoverService.this.progress = 0;
                BackupRecoverService.this.isCancel = false;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                // listFiles returns null for a non-directory or an I/O error; null or empty skips
                // the loop and returns true with progress left at 0.
                File[] recordFileList = file.listFiles();
                int count = 0;
                if (null != recordFileList && recordFileList.length > 0) {
                    for (File recordFile : recordFileList) {
                        if (isCancel) {
                            return false;
                        }
                        // Backup passes mode 0 here, where recover passes 1.
                        FileUtil.copyFileToDirEndWithBac(recordFile.getAbsolutePath(), path, aesEncryption, 0, context);
                        FileUtil.notifySystemToScan(BackupRecoverService.this, recordFile.getPath());
                        count++;
                        // With 3 files the int cast truncates, so progress goes 33, 66, 100.
                        publishProgress((int) (count / (float) recordFileList.length * 100));
                    }
                }

                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                BackupRecoverService.this.progress = values[0];
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                BackupRecoverService.this.isFinish = aBoolean;
            }
        };
        // The serial executor runs backups one after another within the process.
        mBacTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    @SuppressLint("StaticFieldLeak")
    private void doRecover(int deviceBrandNum, String systemModel, Context context) {
        // Recover reads from the bound path; an empty path cancels without touching progress.
        final String dir = path;
        if (TextUtils.isEmpty(dir)) {
            isCancel = true;
            return;
        }

        final File file = new File(dir);
        LogUtil.e(TAG, "doRecover dir: " + dir);
        if (!file.exists()) {
            progress = 100;
            isCancel = true;
            return;
        }

        AsyncTask<Void, Integer, Boolean> mRecTask = new AsyncTask<Void, Integer, Boolean>() {

            private String[] recordList;

            @Override
            protected void onPreExecute() {
                // The entry names are captured on the main thread before the background work
                // starts; this task does not reset progress.
                recordList = file.list();
                isFinish = false;
                isCancel = false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progress = values[0];
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                int count = 0;
                // The destination is the same device record directory that backup reads from.
                String recoverPath = FileUtil.getRecordPath(deviceBrandNum, systemModel);
                LogUtil.e(TAG, " recoverPath: " + recoverPath);
                // list() returns null when the path is not a readable directory
                if (recordList == null) {
                    return true;
                }
                for (String s : recordList) {
                    if (isCancel) {
                        return false;
                    }
                    // Directory and name are joined with no separator, so a path such as /a/b/
                    // yields /a/b/name.
                    FileUtil.copyFileToDirEndWithBac(dir+s, recoverPath, aesEncryption, 1, context);
                    count++;
                    // With 4 entries, progress goes 25, 50, 75, 100.
                    publishProgress((int) (count / (float) recordList.length * 100.0f));
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                isFinish = aBoolean;
            }
        };
        // Unlike backup, recover uses the thread pool, so it may run alongside other tasks while
        // sharing the same progress and flag fields.
        mRecTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
