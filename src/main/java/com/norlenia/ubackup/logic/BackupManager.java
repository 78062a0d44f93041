/*
 * Runs a list of backup or restore jobs one after another on an AsyncTask worker thread while
 * holding a partial wake lock. For each ApplicationBean, getTask picks an IBackupRecover and its
 * start runs on a fresh thread. The worker polls getProgress every half second, writes the value
 * into the bean and publishes it; onProgressUpdate on the UI thread folds it into an overall
 * percentage for onTotalProgressUpdate. A job ends at 100, at -1, on cancellation, or when its
 * progress stays unchanged past the timeout. After the last job, ConfigManager.create gets the
 * list if nothing failed or was cancelled, and ConfigManager.destroy gets it otherwise.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.FileUtil;

import java.io.File;
import java.util.List;

public class BackupManager extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "ZsBackup.BackupManager";

    /**
     * Index of the job being run; onProgressUpdate also reads it to add the share of the jobs
     * already finished.
     */
    protected int taskCount = 0; //任务下标

    public static final int PERCENT_FAILED = -1;
    public static final int PERCENT_SUCCESS = 100;

    /**
     * Polling interval and stall limit in milliseconds: 100000 / 500 = 200 polls in a row without
     * a change mark a job failed.
     */
    private static final long PROGRESS_UPDATE_STEP = 500;
    private static final int TASK_TIME_OUT = 100000;

    /**
     * Once this is above zero, every later job is marked -1 without being started.
     */
    private int failedCount = 0;
    private int totalTask;

    private IBackupRecover iBackupRecover;
    private PowerManager.WakeLock wakeLock;

    private Context context;
    private List<ApplicationBean> applicationBeans;

    public BackupManager(Context context, List<ApplicationBean> applicationBeans) {
        this.context = context;
        this.applicationBeans = applicationBeans;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fixed at the list size before the background work begins; onProgressUpdate divides by
        // it.
        totalTask = applicationBeans.size();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int percent;
        // A running job fills its 1/totalTask slice: with 4 jobs, taskCount 1 and a job value of
        // 50, percent = 1*100/4 + 50/4 = 25 + 12 = 37 in integer division. For -1 and 100 only
        // taskCount*100/totalTask counts, so the publish after taskCount++ gives 25 once the first
        // of four jobs ends.
        if (values[0] == PERCENT_FAILED || values[0] == PERCENT_SUCCESS) {
            percent = taskCount * PERCENT_SUCCESS / totalTask;
        } else {
            percent = taskCount * PERCENT_SUCCESS / totalTask + values[0] / totalTask;
        }
        onTotalProgressUpdate(percent);
    }

    /**
     * Hook for subclasses, called on the UI thread with the overall percentage.
     */
    protected void onTotalProgressUpdate(int percent) {
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    /**
     * Synchronized with the per-job cancel in doInBackground so both threads never run it at once.
     * It stops the current job, marks the AsyncTask cancelled (the poll loop checks isCancelled)
     * and releases the wake lock.
     */
    public synchronized void doCancel(boolean mayInterruptIfRunning) {
        if (iBackupRecover != null)
            iBackupRecover.cancel();
        cancel(mayInterruptIfRunning);
        releaseWakeLock();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        acquireWakeLock();
        while (taskCount < applicationBeans.size()) {
            final ApplicationBean appBean = applicationBeans.get(taskCount);
            int percent = 0;
            long time = 0;
            iBackupRecover = getTask(taskCount);
            // A job starts only while nothing has failed; otherwise the else branch records it as
            // -1.
            if (iBackupRecover != null && failedCount <= 0) {
                // start runs on its own thread so this worker keeps polling even when start blocks
                // until its job is done.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        iBackupRecover.start();
                    }
                }).start();
                do {
                    int temp = iBackupRecover.getProgress();
                    try {
                        Thread.sleep(PROGRESS_UPDATE_STEP);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }

                    // Any change resets the stall timer; when the job still reports 0, the initial
                    // value of percent, the first poll counts as unchanged.
                    if (temp != percent) {
                        time = 0;
                        percent = temp;
                    } else {
                        time += PROGRESS_UPDATE_STEP;
                        if (time >= TASK_TIME_OUT) {
                            percent = PERCENT_FAILED;
                            failedCount++;
                        }
                    }
                    // A -1 reported by the job or set by the timeout ends the loop below and
                    // counts as a failure.
                    if (percent == PERCENT_FAILED) {
                        failedCount++;
                    }
                    appBean.setPercent(percent);
                    publishProgress(percent);
                } while (percent > PERCENT_FAILED && percent < PERCENT_SUCCESS && !isCancelled());
                if (percent == PERCENT_FAILED) {
                    bugReport(iBackupRecover);
                }
            } else {
                failedCount++;
                percent = PERCENT_FAILED;
                appBean.setPercent(percent);
            }

            // Size is recorded only for a successful job: a single file in megabytes via
            // byte2Megabyte, a directory via getFolderSize divided twice by 1024.
            if (percent == PERCENT_SUCCESS) {
                // 计算大小
                String backupAbsoluteFile = appBean.getBackupAbsoluteFile();
                File file = new File(DeviceUtils.getSuggestStoragePath(context) + "/Android/data/com.norlenia.ubackup/backup/data" + backupAbsoluteFile);
                if (file.exists() && file.isFile()) {
                    long fileSize = file.length();
                    double pFileSize = FileUtil.byte2Megabyte(fileSize);
                    appBean.setSize(pFileSize);
                } else if(file.exists() && file.isDirectory()){
                    appBean.setSize(FileUtil.getFolderSize(file)/1024/1024);
                }
            }

            // Advanced before the last publish so that publish counts this job as finished.
            taskCount++;
            // 确保最终调用
            publishProgress(percent);
            // Each job is cancelled once it ends, in success or failure, so per-job resources such
            // as the contact service binding are released before the next job starts.
            synchronized (this) {
                if (iBackupRecover != null)
                    iBackupRecover.cancel();
            }
            // Returns after the last job or on cancellation; the config is created only when every
            // job ran and none failed, and destroyed otherwise.
            if (taskCount >= totalTask || isCancelled()) {
                if (failedCount == 0 && taskCount == totalTask && !isCancelled()) {
                    ConfigManager.create(applicationBeans);
                } else {
                    ConfigManager.destroy(applicationBeans);
                }
                releaseWakeLock();
                return failedCount == 0;
            }
        }
        // Reached when the list is empty at the start, returning false without calling
        // ConfigManager.
        releaseWakeLock();
        return false;
    }

    private void bugReport(IBackupRecover iBackupRecover) {
        if (iBackupRecover instanceof ContactsBackupRecover) {

        } else if (iBackupRecover instanceof SMSBackupRecover) {

        } else if (iBackupRecover instanceof CalendarBackupRecover) {

        } else if (iBackupRecover instanceof GalleryBackupRecover) {

        }
    }

    /**
     * The first SYSTEM_APPS package name maps to contacts when the bean's name equals the contact
     * string resource and to call logs otherwise; the literal name checked next maps to files; any
     * other package is handled as an installed app.
     */
    private IBackupRecover getTask(int taskCount) {
        IBackupRecover iBackupRecover;
        ApplicationBean applicationBean = applicationBeans.get(taskCount);
        String packageName = applicationBean.getPackageName();
        if (packageName.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
            if (applicationBean.getName().equals(context.getString(R.string.contact))) {
                iBackupRecover = new ContactsBackupRecover(context, applicationBean);
            } else {
                iBackupRecover = new CalllogBackupRecover(context, applicationBean);
            }
        } else if (packageName.equals("文件")) {
            iBackupRecover = new FileBackupRecover(context, applicationBean);
        } else {
            iBackupRecover = new AppBackupRecover(context, applicationBean);
        }
        return iBackupRecover;
    }

    /**
     * PARTIAL_WAKE_LOCK keeps the CPU running with the screen off during long jobs; the lock is
     * not reference-counted, so one release frees it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Synchronized and clears the field, so the calls from doCancel and from the end of
     * doInBackground release the lock at most once.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
