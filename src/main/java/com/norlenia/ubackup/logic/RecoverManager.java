/*
 * Runs a list of backup or restore jobs one after another on an AsyncTask background thread,
 * holding a partial wake lock for the whole run. For each bean, getTask picks a worker.
 * doInBackground starts the worker on its own thread and polls it every 500 ms, storing each
 * percentage in the bean and publishing it. onProgressUpdate folds that into an overall percentage
 * for onTotalProgressUpdate, which subclasses override. After the first failure, every later job
 * is marked -1 without running. doCancel and the loop cancel the current worker while holding this
 * object's lock.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.GalleryUtil;
import com.norlenia.utillib.LogUtil;

import java.util.List;

public class RecoverManager  extends AsyncTask<String, Integer, Boolean> {

    private static final String TAG = "ZsBackup.RecoverManager";
    /**
     * Poll interval in milliseconds. Each unchanged poll also adds this amount to the stall timer.
     */
    private static final long PROGRESS_UPDATE_STEP = 500;
    /**
     * Stall limit in milliseconds. At 500 ms per poll, 600 polls without a change mark the job as
     * failed.
     */
    private static final int TASK_TIME_OUT = 300000;
    private Context context;
    private List<ApplicationBean> applicationBeans;


    private IBackupRecover iBackupRecover;

    public static final int PERCENT_FAILED = -1;
    public static final int PERCENT_SUCCESS = 100;
    private Boolean hasSMS;

    private PowerManager.WakeLock wakeLock;

    private int failedCount = 0;
    private int totalTask;
    /**
     * Index of the job in progress, which is also the number of jobs finished so far. It is used
     * as the completed share in the overall percentage.
     */
    protected int taskCount = 0;

    public RecoverManager(Context context, List<ApplicationBean> applicationBeans) {
        this.context = context;
        this.applicationBeans = applicationBeans;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fixed here, so the list must not change size while the task runs.
        totalTask = applicationBeans.size();
        hasSMS = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values[0] == PERCENT_FAILED || values[0] == PERCENT_SUCCESS) {
            // Integer arithmetic with totalTask 4: taskCount 1 and a value of 60 give 25 + 15 =
            // 40, and -1 or 100 give 25. A value under 4 contributes 0. An empty list publishes
            // nothing, so totalTask is never 0 here.
            onTotalProgressUpdate(taskCount * PERCENT_SUCCESS / totalTask);
        } else {
            onTotalProgressUpdate(taskCount * PERCENT_SUCCESS / totalTask + values[0] / totalTask);
        }
    }

    protected void onTotalProgressUpdate(int value) {
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    /**
     * Synchronized with the block after each job, so the worker cancel here cannot interleave with
     * the loop's own cancel. The wake lock is released after the AsyncTask is cancelled.
     */
    public synchronized void doCancel(boolean mayInterruptIfRunning) {
        if (iBackupRecover != null)
            iBackupRecover.cancel();

        this.cancel(mayInterruptIfRunning);

        releaseWakeLock();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        acquireWakeLock();
        while (taskCount < applicationBeans.size()) {
            ApplicationBean applicationBean = applicationBeans.get(taskCount);
            int percent = 0;
            int pollingTime = 0;
            iBackupRecover = getTask(taskCount);
            // Once any job has failed, the remaining jobs are not started. Each is marked -1 and
            // counted as failed.
            if (iBackupRecover == null || failedCount > 0) {
                failedCount++;
                percent = PERCENT_FAILED;
                applicationBean.setPercent(percent);
            } else {
                // Starting the worker on its own thread lets this loop keep polling while start is
                // still working.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        iBackupRecover.start();
                    }
                }).start();
                do {
                    // The value is read before the pause. The comparison below therefore uses the
                    // value from the start of each 500 ms step.
                    int value = iBackupRecover.getProgress();
                    try {
                        Thread.sleep(PROGRESS_UPDATE_STEP);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    // Any change resets the stall timer. For example, 10 then 10 then 20 gives
                    // timer 500, then 0.
                    if (value != percent) {
                        percent = value;
                        pollingTime = 0;
                    } else {
                        pollingTime += PROGRESS_UPDATE_STEP;
                        if (pollingTime >= TASK_TIME_OUT) {
                            percent = PERCENT_FAILED;
                            LogUtil.d(TAG, "iBackupRecover timeout, failed");
                            failedCount++;
                        }
                    }
                    // Also counts the timeout case. failedCount is only ever compared with 0, so
                    // this only matters for whether it is zero.
                    if (percent == PERCENT_FAILED) {
                        failedCount++;
                    }

                    // When a gallery job reaches 100, the bean's restore path under the backup
                    // data folder is saved into the gallery on a background thread.
                    if (iBackupRecover instanceof GalleryBackupRecover) {
                        if (percent == PERCENT_SUCCESS) {
                            String uri = applicationBean.getRecoverAbsoluteFile().toString();
                            notifyGrallery(uri);
                        }
                    }
                    applicationBean.setPercent(percent);
                    publishProgress(percent);
                } while (percent > PERCENT_FAILED && percent < PERCENT_SUCCESS && !isCancelled());

                if (percent == PERCENT_FAILED) {
                    // An app worker that failed is flagged as cancelled.
                    if (iBackupRecover instanceof AppBackupRecover) {
                        ((AppBackupRecover) iBackupRecover).setCancel(true);
                    }
                    bugReport(iBackupRecover);
                }
            }

            taskCount++;
            // Published after the increment, so the finished job counts as a full share. For
            // example, with 4 jobs, the first one ending gives 25.
            publishProgress(percent);

            synchronized (this) {
                if (iBackupRecover != null) {
                    // Every worker is cancelled after its job ends, which unbinds any service it
                    // bound.
                    iBackupRecover.cancel();
                }
            }

            if (taskCount >= totalTask || isCancelled()) {
                releaseWakeLock();
                // true only when no job failed. A cancelled run stops here after the current job.
                return failedCount == 0;
            }

        }
        releaseWakeLock();
        // The loop never runs for an empty list, and that case ends here with false.
        return false;
    }

    private void notifyGrallery(String uri) {
        //updateMediaForGallery
        final String path=DeviceUtils.getSuggestStoragePath(BaseApplication.getAppContext())
                +"/Android/data/com.norlenia.ubackup/backup/data"
                +uri;
        new Thread(new Runnable() {
            @Override
            public void run() {
                GalleryUtil.saveInGallery(context.getApplicationContext(),path);
            }
        }).start();
    }

    private void bugReport(IBackupRecover iBackupRecover) {

        if ((iBackupRecover instanceof ContactsBackupRecover) ||
                (iBackupRecover instanceof SMSBackupRecover) ||
                (iBackupRecover instanceof CalendarBackupRecover) ||
                (iBackupRecover instanceof GalleryBackupRecover)) {
        }
    }

    private IBackupRecover getTask(int index) {
        ApplicationBean applicationBean = applicationBeans.get(index);
        String packagename = applicationBean.getPackageName();

        // Beans whose package matches the first system-app entry are contacts when their name
        // equals the contact string, and call log otherwise.
        if (packagename.equals(BackupConst.SYSTEM_APPS[0][BackupConst.PACKAGE_INDEX])) {
            if (context.getString(R.string.contact).equals(applicationBean.getName())) {
                return new ContactsBackupRecover(context, applicationBean);
            }else{
                return new CalllogBackupRecover(context,applicationBean);
            }
        }else if(packagename.equals("文件")){
            return new FileBackupRecover(context,applicationBean);
        }
        else {
            return new AppBackupRecover(context, applicationBean);
        }

    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            // Not reference counted, so the single release call frees the lock however many times
            // acquire ran.
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Synchronized, and the field is cleared after release, so the second call from doCancel or
     * the loop skips the release.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void doDelApp() {
        // Only app workers get the cancel flag, and nothing happens before the first job has
        // started.
        if (iBackupRecover == null)
            return;

        if (iBackupRecover instanceof AppBackupRecover) {
            ((AppBackupRecover) iBackupRecover).setCancel(true);
        }

    }
}
