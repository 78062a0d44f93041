/*
 * A bound Android service that backs up the device's contacts into an encrypted XML file and
 * restores contacts from such a file into the contacts provider. onBind reads the backup path, key
 * and optional key-file path from the intent extras and returns a binder. The caller then invokes
 * backup or recovery, which start an AsyncTask on the thread pool and return at once. Both tasks
 * report through the shared volatile fields progress and isComplete, which the caller polls
 * through the binder, and both check isCancel, which cancel sets. The deviceNum argument picks a
 * device-specific strategy that writes each contact's XML or reads the file back and builds the
 * inserts.
 */
package com.norlenia.contactlibs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Xml;
import android.view.WindowManager;

import com.norlenia.contactlibs.strategy.BackupCommonStrategy;
import com.norlenia.contactlibs.strategy.HonerBackupStrategy;
import com.norlenia.contactlibs.strategy.HonerRecoverStrategy;
import com.norlenia.contactlibs.strategy.HuaWeiBackupStrategy;
import com.norlenia.contactlibs.strategy.HuaWeiRecoverStrategy;
import com.norlenia.contactlibs.strategy.IBackupBaseContract;
import com.norlenia.contactlibs.strategy.IRecoverBaseContract;
import com.norlenia.contactlibs.strategy.MotoBackupStrategy;
import com.norlenia.contactlibs.strategy.MotoRecoverStrategy;
import com.norlenia.contactlibs.strategy.OneplusBackupStrategy;
import com.norlenia.contactlibs.strategy.OneplusRecoverStrategy;
import com.norlenia.contactlibs.strategy.OppoBackupStrategy;
import com.norlenia.contactlibs.strategy.OppoRecoverStrategy;
import com.norlenia.contactlibs.strategy.RecoverCommonStrategy;
import com.norlenia.contactlibs.strategy.SamsungBackupStrategy;
import com.norlenia.contactlibs.strategy.SamsungRecoverStrategy;
import com.norlenia.contactlibs.strategy.VivoBackupStrategy;
import com.norlenia.contactlibs.strategy.VivoRecoverStrategy;
import com.norlenia.contactlibs.strategy.XiaoMiBackupStrategy;
import com.norlenia.contactlibs.strategy.XiaoMiRecoverStrategy;
import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.utillib.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class ContactService extends Service {

    private static final String TAG = "ContactService";
    private int unitLength;
    /**
     * Percentage of the running job, set by onProgressUpdate. A value of -1 marks a failure:
     * missing storage permission, an encryption IOException, a failed batch, or a null contact
     * list on restore. onPreExecute resets it to 0, so a -1 set by onBind is overwritten once a
     * job starts.
     */
    private volatile int progress = 0;
    /**
     * Written by backup and read by recovery. It is replaced only when onBind receives extras;
     * otherwise the empty string stays.
     */
    private String backPath = "";
    /**
     * Read once per contact by both background tasks. Each backup or recovery call resets it to
     * false, so an earlier cancel does not stop a new job.
     */
    private volatile boolean isCancel = false;
    /**
     * Cleared in every onPreExecute. A cancelled backup never sets it, while a recovery sets it in
     * every outcome, including cancel and a null contact list.
     */
    private volatile boolean isComplete = false;
    /**
     * Key given to ContactEncryption.encrypt for backup and to the recover strategy for restore.
     * When pwdPath is set, it is also written as-is to that file.
     */
    public String aesEncryption = null;
    private String pwdPath;
    /**
     * Set in each onPreExecute; getProgress uses it to log elapsed seconds.
     */
    long startTime = 0;

    /**
     * Each bind replaces the path, key and key-file fields only when the intent carries extras;
     * keys missing from the bundle become null. On API 23+ a missing read or write storage
     * permission shows the dialog and sets progress to -1. The binder is still returned, so a job
     * can be started anyway.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            backPath = bundle.getString("path");
            aesEncryption = bundle.getString("aesEncryption");
            pwdPath = bundle.getString("pwdPath");
            LogUtil.e(TAG, "onBind backPath " + backPath);
            LogUtil.e(TAG, "pwdPath " + pwdPath);
            // Only presence is logged, so the key value stays out of the log.
            LogUtil.e(TAG, "aesEncryption " + (TextUtils.isEmpty(aesEncryption) ? "empty" : "set"));
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm1 = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int perm2 = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (perm1 != PackageManager.PERMISSION_GRANTED || perm2 != PackageManager.PERMISSION_GRANTED) {
                showMessageDialog();
                progress = -1;
                isComplete = false;
            }
        }
        return new BackupRecoverBinder();
    }

    /**
     * Binder for local clients. Its methods run on the caller's thread and only start, stop or
     * inspect the background jobs.
     */
    public class BackupRecoverBinder extends Binder {

        /**
         * Returns before any contact is written; completion is seen through getProgress and
         * isDone.
         */
        public void backup(Context context, int deviceNum, String phoneType, String androidVersion) throws RemoteException {
            LogUtil.i(TAG, "backup ");
            isCancel = false;
            backupContacts(context, deviceNum, phoneType, androidVersion);
        }

        public void recovery(Context context, int deviceNum, String phoneType, String androidVersion) throws RemoteException {
            LogUtil.i(TAG, "recovery ");
            isCancel = false;
            recoverContacts(context, deviceNum, phoneType, androidVersion);

        }

        /**
         * Each poll that reads 100 logs the elapsed seconds again.
         */
        public int getProgress() throws RemoteException {
            if (progress == 100) {
                LogUtil.e("111", "联系人 耗时: " + (System.currentTimeMillis() - startTime)/1000);
            }
            return progress;
        }

        /**
         * Takes effect at the next contact a task visits. A backup then stops without writing any
         * file. A recovery stops before applying its current batch, and earlier batches remain in
         * the provider.
         */
        public void cancel() throws RemoteException{
            isCancel = true;
        }

        public boolean isDone() throws RemoteException{
            return isComplete;
        }
    }

    /**
     * The service has no activity window, so the dialog uses an overlay window type: application
     * overlay on API 26+ and system alert before. If the window cannot be added, the
     * BadTokenException is only printed.
     */
    private void showMessageDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("联系人权限未打开，请打开后再试");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = alertDialog.create();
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
     * Runs every row of the contacts table through the device strategy into an in-memory XML
     * document. Then, on the main thread, it writes the key file and encrypts the XML into
     * backPath. Progress after each contact is count/total*100, truncated: with 3 contacts it goes
     * 33, 66, 100.
     */
    @SuppressLint("StaticFieldLeak")
    private void backupContacts(final Context mContext, final int deviceNum, final String phoneType, final String androidVersion) {

        try {
            // The thread-pool executor runs this task beside other AsyncTasks instead of queueing
            // it. stringWriter keeps the whole document until onPostExecute.
            new AsyncTask<Integer, Integer, Integer>() {
                StringWriter stringWriter;
                File file;

                @Override
                protected Integer doInBackground(Integer... integers) {
                    final XmlSerializer serializer = Xml.newSerializer();
                    stringWriter = new StringWriter();
                    try {
                        serializer.setOutput(stringWriter);
                        serializer.startDocument("utf-8", true);
                        serializer.startTag(null, "contacts");
                        Uri uri = ContactsContract.Contacts.CONTENT_URI;
                        ContentResolver contentResolver = mContext.getContentResolver();
                        // With a null cursor or an empty table, the document still closes with an
                        // empty contacts element, and that document is encrypted as the backup.
                        Cursor cursor = contentResolver.query(uri, null, null, null, null);
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                int contactsCount = cursor.getCount();
                                int count = 0;
                                while (cursor.moveToNext()) {
                                    if (isCancel) {
                                        LogUtil.e("111", "isCancel , return");
                                        cursor.close();
                                        // -1 makes onPostExecute skip writing any file.
                                        return -1;
                                    }
                                    // The strategy reads the cursor's current row, so it must run
                                    // before the next moveToNext.
                                    writeDataToFile(serializer, cursor, contentResolver, deviceNum, phoneType, androidVersion);
                                    count++;
                                    publishProgress((int) ((count / (float) contactsCount) * 100));
                                }
                            }
                        }

                        if (cursor != null) {
                            cursor.close();
                        }
                        serializer.endTag(null, "contacts");
                        serializer.endDocument();
                    } catch (IOException e) {
                        e.printStackTrace();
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
                    // Only a cancelled run returns -1; the normal null result continues to the
                    // file writes.
                    if (integer != null && integer == -1) {
                        return;
                    }
                    //写aesEncryption 至文件
                    if (!TextUtils.isEmpty(pwdPath)) {
                        File file = new File(pwdPath);
                        FileUtil.writeStringToFile(file, aesEncryption);
                        FileUtil.notifySystemToScan(ContactService.this, pwdPath);
                        LogUtil.e(TAG, "finish aesEncryption");
                    }

                    file = new File(backPath);
                    try {
                        // createNewFile leaves an existing file in place. Only if
                        // ContactEncryption.encrypt returns without an IOException is the job
                        // marked complete and the file passed to the media scanner.
                        file.createNewFile();
                        ContactEncryption.encrypt(file, stringWriter, aesEncryption);
                        FileUtil.notifySystemToScan(ContactService.this, backPath);
                        isComplete = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The job ends with progress -1 and isComplete still false.
                        progress = -1;
                    } finally {
                        try {
                            if (stringWriter != null)
                                stringWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            // Only failures in creating or starting the task reach this catch; errors inside the
            // task are handled there.
            e.printStackTrace();

        }
    }

    /**
     * Replaced on every writeDataToFile call, so it only holds the last row's strategy.
     */
    private IBackupBaseContract backupBaseStrategy;
    /**
     * Shared by getContactInfo, setDeviceRecoverStrategy and recoverDataToContactsDB; the last
     * call to set it decides which strategy builds the inserts.
     */
    private IRecoverBaseContract recoverBaseStragey;

    /**
     * 把手机中联系人相关信息写入到文件中
     */
    private void writeDataToFile(XmlSerializer serializer, Cursor cursor, ContentResolver contentResolver, int deviceNum, String phoneType, String androidVersion) {
        // A new strategy object is created for each contact row. deviceNum 1 to 8 select specific
        // classes; any other value, including 0 or negatives, uses the common strategy.
        switch (deviceNum) {
            case 1:
                backupBaseStrategy = new XiaoMiBackupStrategy();
                break;
            case 2:
                backupBaseStrategy = new HuaWeiBackupStrategy();
                break;
            case 3:
                backupBaseStrategy = new HonerBackupStrategy();
                break;
            case 4:
                backupBaseStrategy = new OppoBackupStrategy();
                break;
            case 5:
                backupBaseStrategy = new VivoBackupStrategy();
                break;
            case 6:
                backupBaseStrategy = new OneplusBackupStrategy();
                break;
            case 7:
                backupBaseStrategy = new MotoBackupStrategy();
                break;
            case 8:
                backupBaseStrategy = new SamsungBackupStrategy();
                break;
            default:
                backupBaseStrategy = new BackupCommonStrategy();
                break;
        }
        backupBaseStrategy.writeDataToFile(serializer, cursor, contentResolver, phoneType, androidVersion);
    }

    /**
     * Reads the backup into ContactInfo objects, deletes every group in the provider, then inserts
     * the contacts in batches of 10 through applyBatch. Progress after each batch is
     * done/total*100: with 25 contacts, batches of 10, 10 and 5 give 40, 80 and 100.
     */
    @SuppressLint("StaticFieldLeak")
    private void recoverContacts(final Context mContext, final int deviceNum, final String phoneType, final String androidVersion) {

        try {
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            new AsyncTask<Integer, Integer, Integer>() {
                // Set when any batch fails to apply. Later batches still run, and onPostExecute
                // turns this flag into progress -1.
                private boolean batchFailed;

                @Override
                protected Integer doInBackground(Integer... integers) {
                    // A null result skips all inserts; progress becomes -1, yet onPostExecute
                    // still sets isComplete.
                    List<ContactInfo> contactInfosList = getContactInfo(deviceNum, phoneType, androidVersion, backPath);
                    if (contactInfosList != null) {
                        // getContactInfo already chose a strategy from the same deviceNum; this
                        // replaces it with a fresh instance of the same class.
                        setDeviceRecoverStrategy(deviceNum);
                        // This local batch size hides the field of the same name.
                        int unitLength = 10;
                        //通过ContentProviderOperation在批处理的时候可以指定insert的行的索引
                        //这里的索引需要开发人员根据之前已经插入的数据计算得出，否则就会抛异常
                        int rawcontactInsertIndex = 0;
                        int batchOperationCount = 0;

                        // Groups are removed before any insert, so this happens even for an empty
                        // list or a run that is later cancelled.
                        ContentResolverUtils.deleteAllGroup(getContentResolver());

                        while (batchOperationCount < contactInfosList.size()) {
                            int currUnitLength = unitLength;

                            // The last batch is shortened to the remainder: with 25 contacts and
                            // 20 done, it holds 5.
                            if (contactInfosList.size() - batchOperationCount < unitLength) {
                                currUnitLength = contactInfosList.size() - batchOperationCount;
                            }
                            // A fresh list per batch makes insert indexes start at 0 for each
                            // batch.
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            for (int i = batchOperationCount; i < batchOperationCount + currUnitLength; i++) {
                                if (isCancel) {
                                    // Contacts queued in this batch are dropped; onPostExecute
                                    // still runs with batchFailed unchanged.
                                    return null;
                                }
                                ContactInfo contactInfo = contactInfosList.get(i);
                                // The index is the number of operations already queued, which is
                                // the position this contact's first operation will take in the
                                // batch.
                                rawcontactInsertIndex = operations.size();
                                recoverDataToContactsDB(contactInfo, rawcontactInsertIndex, mContext.getContentResolver(), deviceNum, operations, phoneType, androidVersion);
                            }

                            try {
                                getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                                operations.clear();
                            } catch (TransactionTooLargeException e) {
                                batchFailed = true;
                                e.printStackTrace();
                            } catch (RemoteException e) {
                                batchFailed = true;
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                batchFailed = true;
                                e.printStackTrace();
                            }

                            // The counter advances even when the batch failed, so progress still
                            // reaches 100.
                            batchOperationCount += currUnitLength;

                            publishProgress((int) ((batchOperationCount / (float) contactInfosList.size()) * 100));
                            LogUtil.d(TAG, batchOperationCount + "contacts has been synced to contacts provider");
                        }
                    } else {
                        // Written from the background thread; the field is volatile, so pollers
                        // see it.
                        progress = -1;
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
                    if (batchFailed) {
                        progress = -1;
                    }

                    // Set whether the run finished, was cancelled, or had no contacts; callers
                    // must also check progress.
                    isComplete = true;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            // Only failures in creating or starting the task reach this catch.
            progress = -1;
            e.printStackTrace();
        }
    }

    /**
     * Returns 20 for two model strings and 50 for every other value. phoneType must not be null,
     * because equalsIgnoreCase is called on it.
     */
    public int getUnitLength(int deviceNum, String phoneType) {
        int unitLength;
        if (phoneType.equalsIgnoreCase("1707-A01") || phoneType.equalsIgnoreCase("Y3")) {
            unitLength = 20;
        } else if (phoneType.equalsIgnoreCase("BLN-AL20")) {
            unitLength = 50;

        } else {
            unitLength = 50;
        }
        return unitLength;
    }

    /**
     * 从文件中获取的联系人相关信息
     */
    private List<ContactInfo> getContactInfo(int deviceNum, String phoneType, String androidVersion, String backPath) {
        // Chooses the recover strategy with the same deviceNum mapping as
        // setDeviceRecoverStrategy. The strategy receives the path and the key given at bind time;
        // a null return makes the restore report -1.
        switch (deviceNum) {
            case 1:
                recoverBaseStragey = new XiaoMiRecoverStrategy();
                break;
            case 2:
                recoverBaseStragey = new HuaWeiRecoverStrategy();
                break;
            case 3:
                recoverBaseStragey = new HonerRecoverStrategy();
                break;
            case 4:
                recoverBaseStragey = new OppoRecoverStrategy();
                break;
            case 5:
                recoverBaseStragey = new VivoRecoverStrategy();
                break;
            case 6:
                recoverBaseStragey = new OneplusRecoverStrategy();
                break;
            case 7:
                recoverBaseStragey = new MotoRecoverStrategy();
                break;
            case 8:
                recoverBaseStragey = new SamsungRecoverStrategy();
                break;
            default:
                recoverBaseStragey = new RecoverCommonStrategy();
                break;
        }
        return recoverBaseStragey.getContactInfo(phoneType,
                androidVersion, backPath, aesEncryption);
    }

    /**
     * 恢复联系人到手机数据库中
     *
     * @param contactInfo
     * @param rawcontactInsertIndex
     * @param contentResolver
     */
    private void recoverDataToContactsDB(ContactInfo contactInfo, int rawcontactInsertIndex, ContentResolver contentResolver, int deviceNum, ArrayList<ContentProviderOperation> operations, String phoneType, String androidVersion) {
        // deviceNum is ignored here. The call relies on recoverBaseStragey having already been set
        // by setDeviceRecoverStrategy.
        recoverBaseStragey.recoverDataToContactsDB(contactInfo, rawcontactInsertIndex, contentResolver, operations, phoneType, androidVersion);
    }

    /**
     * Uses the same 1 to 8 mapping as getContactInfo, with the common strategy for any other
     * number.
     */
    public void setDeviceRecoverStrategy(int deviceNum) {
        switch (deviceNum) {
            case 1:
                recoverBaseStragey = new XiaoMiRecoverStrategy();
                break;
            case 2:
                recoverBaseStragey = new HuaWeiRecoverStrategy();
                break;
            case 3:
                recoverBaseStragey = new HonerRecoverStrategy();
                break;
            case 4:
                recoverBaseStragey = new OppoRecoverStrategy();
                break;
            case 5:
                recoverBaseStragey = new VivoRecoverStrategy();
                break;
            case 6:
                recoverBaseStragey = new OneplusRecoverStrategy();
                break;
            case 7:
                recoverBaseStragey = new MotoRecoverStrategy();
                break;
            case 8:
                recoverBaseStragey = new SamsungRecoverStrategy();
                break;
            default:
                recoverBaseStragey = new RecoverCommonStrategy();
                break;
        }
    }

    static int i = 0;
    int count;

    public interface IProgressListner {
        void getProgress(int progress);
    }


}
