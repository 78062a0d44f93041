/*
 * Backs up the device's SMS messages to an encrypted file and restores them from one, as a bound
 * service driven through the binder it returns. onBind reads the file path, the key string and an
 * optional key-file path from the intent extras. backup and recovery each start an AsyncTask on
 * the thread pool and hand the per-device work to a strategy object chosen by a brand number. The
 * tasks and the binder share progress, isComplete and isCancel, so a caller binds first, starts an
 * operation, then polls getProgress and isDone; progress -1 means failure. Backup collects its
 * text in a shared StringWriter and encrypts it into the shared file only in onPostExecute.
 */
package com.norlenia.smslibs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.norlenia.contactlibs.FileUtil;
import com.norlenia.encryptionlibs.SmsEncryption;
import com.norlenia.smslibs.strategy.BackupCommonStrategy;
import com.norlenia.smslibs.strategy.HonerBackupStrategy;
import com.norlenia.smslibs.strategy.HonerRecoverStrategy;
import com.norlenia.smslibs.strategy.HuaWeiBackupStrategy;
import com.norlenia.smslibs.strategy.HuaWeiRecoverStrategy;
import com.norlenia.smslibs.strategy.IBackupBaseContact;
import com.norlenia.smslibs.strategy.IRecoverBaseContact;
import com.norlenia.smslibs.strategy.MotoBackupStrategy;
import com.norlenia.smslibs.strategy.MotoRecoverStrategy;
import com.norlenia.smslibs.strategy.OnePlusBackupStrategy;
import com.norlenia.smslibs.strategy.OnePlusRecoverStrategy;
import com.norlenia.smslibs.strategy.OppoBackupStrategy;
import com.norlenia.smslibs.strategy.OppoRecoverStrategy;
import com.norlenia.smslibs.strategy.RecoverCommonStrategy;
import com.norlenia.smslibs.strategy.SamsungBackupStrategy;
import com.norlenia.smslibs.strategy.SamsungRecoverStrategy;
import com.norlenia.smslibs.strategy.VivoBackupStrategy;
import com.norlenia.smslibs.strategy.VivoRecoverStrategy;
import com.norlenia.smslibs.strategy.XiaoMiBackupStrategy;
import com.norlenia.smslibs.strategy.XiaoMiRecoverStrategy;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 短信备份与恢复service
 */
public class SmsService extends Service {

    private final static String TAG = "SmsService";
    /**
     * Replaced on every backup dispatch; it only holds the strategy chosen most recently.
     */
    private IBackupBaseContact iBackupBaseContact;
    /**
     * Replaced by both getSmsInfo and every writeDataToDB call, so during a restore it is
     * re-created once per record.
     */
    private IRecoverBaseContact iRecoverBaseContact;

    /**
     * Destination file for backup and source file for recovery, set from the "path" extra in
     * onBind, so binding must come before either operation.
     */
    private String backPath = "";
    /**
     * Shared status read by getProgress: 0 at the start of each task, a percentage during recovery
     * as batches finish, and -1 after a missing permission, an exception or a failed encryption.
     */
    private int progress = 0;
    /**
     * Set only by cancel() and not cleared anywhere here, so the flag stays true for the rest of
     * this service instance.
     */
    private boolean isCancel = false;
    /**
     * Becomes true only in a task's onPostExecute; each onPreExecute clears it.
     */
    private boolean isComplete = false;

    /**
     * Set in each onPreExecute; getProgress logs the elapsed seconds since then once progress
     * reaches 100.
     */
    private long startTime = 0;

    /**
     * The key string is handed to the strategies and to SmsEncryption, and is written as plain
     * text to pwdPath when that path is non-empty; both values come from onBind extras.
     */
    private String aesEncryption, pwdPath;
    /**
     * Filled by the backup strategy on the worker thread, then read on the main thread in
     * onPostExecute, where SmsEncryption.encrypt writes it into file.
     */
    private StringWriter stringWriter;
    private File file;

    @Override
    public IBinder onBind(Intent intent) {
        // Extras are optional; without them backPath stays empty and the two key strings stay
        // null.
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            backPath = bundle.getString("path");
            aesEncryption = bundle.getString("aesEncryption");
            pwdPath = bundle.getString("pwdPath");
            LogUtil.i(TAG, "onBind backPath " + backPath);
        }

        // Runtime permission checks exist only from API 23 (M); on older versions the install-time
        // grants apply and no check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Missing storage access shows a dialog and marks failure, but the binder is still
                // returned so the caller can read -1; a later onPreExecute resets progress to 0.
                showMessageDialog();
                progress = -1;
                isComplete = false;
            }
        }

        return new BackupRecoverBinder();
    }

    /**
     * Shows an alert from the service itself, which has no activity window to attach a dialog to.
     */
    private void showMessageDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage("短信权限未打开，请打开后再试!");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog ad = alertDialog.create();
        // A service context gives the dialog no window token, so it needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY from API 26 (O), TYPE_SYSTEM_ALERT before that.
        ad.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        ad.setCanceledOnTouchOutside(false);
        try {
            ad.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Local binder returned by onBind; its methods run directly against this service's fields and
     * methods in the same process.
     */
    public class BackupRecoverBinder extends Binder {

        /**
         * Returns at once because the work runs on a background task; completion is learned by
         * polling isDone and getProgress.
         */
        public void backup(Context context, int deviceBrandNum, String systemModel, String systemVersion) throws RemoteException {
            LogUtil.i(TAG, "backup ");
            backupSms(context, deviceBrandNum, systemModel, systemVersion);
        }

        public void recovery(Context context, int deviceBrandNum, String systemModel, String systemVersion) throws RemoteException {
            LogUtil.i(TAG, "recovery ");
            recoverSms(context, deviceBrandNum, systemModel, systemVersion);
        }

        /**
         * Only the recovery task publishes percentages; during backup the value stays 0 until
         * success or a -1 failure.
         */
        public int getProgress() throws RemoteException {
            LogUtil.i(TAG, "getProgress ");
            if (progress == 100) {
                LogUtil.e("111", "SMS 耗时: " + ((System.currentTimeMillis() - startTime) / 1000));
            }
            return progress;
        }

        /**
         * Recovery checks the flag before each record, while backup passes the flag's value at the
         * moment the strategy is called.
         */
        public void cancel() throws RemoteException {
            LogUtil.i(TAG, "cancel ");
            isCancel = true;
        }

        public boolean isDone() throws RemoteException {
            LogUtil.i(TAG, "isDone ");
            return isComplete;
        }
    }

    /**
     * 短信备份
     */
    @SuppressLint("StaticFieldLeak")
    private void backupSms(final Context mContext,
                           final int deviceBrandNum,
                           final String systemModel,
                           final String systemVersion) {
        // doInBackground fills stringWriter through the strategy; onPostExecute, on the main
        // thread, writes the key file and encrypts the text to disk.
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... integers) {
                List<SmsInfo> smsInfos = new ArrayList<>();
                Uri uri = Uri.parse("content://sms/");
                OutputStream fos = null;
                // Without READ_SMS nothing is queried and progress becomes -1, which makes
                // onPostExecute return before writing anything.
                if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Selects every message whose type is not 3, newest first; the cursor goes to
                    // the strategy and is not closed in this method.
                    Cursor c = mContext.getContentResolver().query(uri,
                            null,
                            "type != ? ",
                            new String[]{"3"},
                            "date desc");

                    try {
                        String backupAbsoluteFile = backPath;
                        file = new File(backupAbsoluteFile);
                        // Creates the missing directories, and an empty file, when the parent
                        // directory does not exist yet.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }

                        // A fresh writer per run replaces the field, so onPostExecute encrypts
                        // only this run's text.
                        stringWriter = new StringWriter();
                        writeDataToFile(mContext, c, smsInfos, fos, stringWriter, file, deviceBrandNum, systemModel, systemVersion);

                    } catch (Exception e) {
                        // Any exception from file setup or the strategy marks failure, so
                        // onPostExecute skips encryption.
                        progress = -1;
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The list is filled by the strategy, so this count reflects what it
                        // added.
                        LogUtil.e(TAG, "SMS 总数量: " + smsInfos.size());
                    }
                } else {
                    progress = -1;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground and clears the previous run's
                // result, so an old done flag or -1 does not carry over.
                isComplete = false;
                progress = 0;
                startTime = System.currentTimeMillis();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Fires only after publishProgress, which this backup task never calls.
                progress = values[0];
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // -1 here means a permission denial or an exception in doInBackground.
                if (progress == -1) {
                    return;
                }

                // The key string is saved to pwdPath only when a path was supplied, then the media
                // scanner is told about that file.
                if (!TextUtils.isEmpty(pwdPath)) {
                    File pwdFile = new File(pwdPath);
                    FileUtil.writeStringToFile(pwdFile, aesEncryption);
                    FileUtil.notifySystemToScan(SmsService.this, pwdPath);
                    LogUtil.e(TAG, "finish aesEncryption");
                }

                // Encryption writes the collected text into file; a false result marks failure and
                // leaves isComplete false.
                if (!SmsEncryption.encrypt(file, stringWriter, aesEncryption)) {
                    progress = -1;
                    return;
                }
                isComplete = true;
                LogUtil.d(TAG, "backupSms: success!!!");
                // Asks the media scanner to index the new backup file.
                FileUtil.notifySystemToScan(SmsService.this, backPath);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * SMS 加密写入
     */
    private void writeDataToFile(Context context,
                                 Cursor c,
                                 List<SmsInfo> smsInfos,
                                 OutputStream os,
                                 StringWriter stringWriter,
                                 File file,
                                 int deviceBrandNum,
                                 String systemModel,
                                 String systemVersion) throws Exception {

        // Numbers 1 to 8 each select a brand-specific backup strategy; any other value, including
        // 0 or a negative number, falls back to BackupCommonStrategy.
        switch (deviceBrandNum) {
            case 1:
                iBackupBaseContact = new XiaoMiBackupStrategy();
                break;
            case 2:
                iBackupBaseContact = new HuaWeiBackupStrategy();
                break;
            case 3:
                iBackupBaseContact = new HonerBackupStrategy();
                break;
            case 4:
                iBackupBaseContact = new OppoBackupStrategy();
                break;
            case 5:
                iBackupBaseContact = new VivoBackupStrategy();
                break;
            case 6:
                iBackupBaseContact = new OnePlusBackupStrategy();
                break;

            case 7:
                iBackupBaseContact = new MotoBackupStrategy();
                break;

            case 8:
                iBackupBaseContact = new SamsungBackupStrategy();
                break;

            default:
                iBackupBaseContact = new BackupCommonStrategy();
                break;
        }

        // isCancel is passed by value, so the strategy sees only the flag's state at this moment.
        iBackupBaseContact.writeDataToFile(context, c, smsInfos, os, stringWriter, file, systemModel, systemVersion, isCancel, aesEncryption);
    }

    /**
     * 短信恢复
     */
    @SuppressLint("StaticFieldLeak")
    private void recoverSms(final Context mContext,
                            final int mDeviceBrandNum,
                            final String mSystemModel,
                            final String mSystemVersion) {

        // Restores messages one batch at a time, skipping those already present, and reports a
        // percentage after each batch.
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... integers) {
                try {
                    Uri uri = Uri.parse("content://sms/");
                    ContentResolver resolver = mContext.getContentResolver();
                    SmsInfo smsInfo = null;
                    //获取SMS 的总数,给出进度条
                    List<SmsInfo> smsInfos = getSmsInfo(mDeviceBrandNum, mSystemModel, mSystemVersion, backPath);
                    if (smsInfos != null) {
                        int num = smsInfos.size();
                        LogUtil.e(TAG, "SMS 总数量: " + num);
                        int count = 0;//已经完成了多少条
                        // Batch length; with 1 every record goes through its own applyBatch call,
                        // so num records mean num provider transactions.
                        int size = 1;
                        while (count < num) {
                            //如果剩余条数小于size,则只插入num-count个数据
                            int s = size;
                            // Shortens the last batch so i never passes num; with a size of 1 the
                            // remainder inside the loop is always at least 1, so s stays 1.
                            if (num - count < size) {
                                s = num - count;
                            }
                            //建立插入值数组
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            //批量插入库
                            for (int i = count; i < count + s; i++) {
                                // Cancellation returns null rather than -1, so onPostExecute
                                // treats the run as finished and sets isComplete true.
                                if (isCancel) {
                                    LogUtil.e("111", "isCancel , return");
                                    return null;
                                }
                                //排除备份后重复的数据
                                Cursor c = mContext.getContentResolver().query(uri,
                                        null,
                                        "body = ? and date = ?",
                                        new String[]{smsInfos.get(i).getBody(), "" + smsInfos.get(i).getDate()},
                                        "date desc");

                                if (c != null && c.getCount() > 0) {
                                    c.close();
                                    continue;
                                }
                                if (c != null) {
                                    c.close();
                                }
                                // The strategy appends the insert for record i to operations;
                                // smsInfo is always null here.
                                writeDataToDB(resolver, uri, i, operations, smsInfo, smsInfos, num, mDeviceBrandNum, mSystemModel, mSystemVersion);
                            }
                            //发送数据到系统中
                            getContentResolver().applyBatch("sms", operations);
                            //清除刚才插入库的数据
                            operations.clear();
                            //发布进度
                            count += s;
                            // Progress is a truncated percentage: after 3 of 8 records, 3/8 * 100
                            // = 37.5 becomes 37, and the final batch always gives 100.
                            publishProgress((int) (((float) count / num) * 100));
                        }
                    } else {
                        // Sets failure directly on the worker thread because the task's return
                        // value stays null on this path.
                        progress = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one from applyBatch, returns -1, which
                    // onPostExecute turns into progress -1.
                    return -1;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                isComplete = false;
                progress = 0;
                startTime = System.currentTimeMillis();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                progress = values[0];
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Only an explicit -1 counts as failure; a null result covers both normal
                // completion and cancellation.
                if (integer != null && integer == -1) {
                    progress = -1;
                    return;
                }
                isComplete = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * 解密SMS 并获得list
     */
    private List<SmsInfo> getSmsInfo(int deviceBrandNum, String systemModel, String systemVersion, String backPath) {
        // Uses the same number-to-brand mapping as backup, with RecoverCommonStrategy for any
        // unlisted value.
        switch (deviceBrandNum) {

            case 1:
                iRecoverBaseContact = new XiaoMiRecoverStrategy();
                break;
            case 2:
                iRecoverBaseContact = new HuaWeiRecoverStrategy();
                break;
            case 3:
                iRecoverBaseContact = new HonerRecoverStrategy();
                break;
            case 4:
                iRecoverBaseContact = new OppoRecoverStrategy();
                break;
            case 5:
                iRecoverBaseContact = new VivoRecoverStrategy();
                break;
            case 6:
                iRecoverBaseContact = new OnePlusRecoverStrategy();
                break;

            case 7:
                iRecoverBaseContact = new MotoRecoverStrategy();
                break;

            case 8:
                iRecoverBaseContact = new SamsungRecoverStrategy();
                break;

            default:
                iRecoverBaseContact = new RecoverCommonStrategy();
                break;
        }

        // The returned list drives the whole restore loop, and its size sets the progress
        // denominator.
        return iRecoverBaseContact.getSmsInfo(systemModel, systemVersion, backPath, aesEncryption);
    }

    private void writeDataToDB(ContentResolver resolver,
                               Uri uri,
                               int i,
                               ArrayList<ContentProviderOperation> operations,
                               SmsInfo smsInfo,
                               List<SmsInfo> smsInfos,
                               int num,
                               int deviceBrandNum,
                               String systemModel,
                               String systemVersion) throws Exception {

        // Called once per record, so a new strategy object is created for each message restored.
        switch (deviceBrandNum) {

            case 1:
                iRecoverBaseContact = new XiaoMiRecoverStrategy();
                break;
            case 2:
                iRecoverBaseContact = new HuaWeiRecoverStrategy();
                break;
            case 3:
                iRecoverBaseContact = new HonerRecoverStrategy();
                break;
            case 4:
                iRecoverBaseContact = new OppoRecoverStrategy();
                break;
            case 5:
                iRecoverBaseContact = new VivoRecoverStrategy();
                break;
            case 6:
                iRecoverBaseContact = new OnePlusRecoverStrategy();
                break;

            case 7:
                iRecoverBaseContact = new MotoRecoverStrategy();
                break;


            case 8:
                iRecoverBaseContact = new SamsungRecoverStrategy();
                break;

            default:
                iRecoverBaseContact = new RecoverCommonStrategy();
                break;
        }

        // Passes the record index along with the whole list, so the strategy picks smsInfos.get(i)
        // itself.
        iRecoverBaseContact.writeDataToDB(resolver, uri, i, operations, smsInfo, smsInfos, num, systemModel, systemVersion);
    }

}
