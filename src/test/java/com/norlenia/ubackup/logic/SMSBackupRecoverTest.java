/*
 * Tests SMSBackupRecover end to end and holds helpers that the other backup tests import. data
 * gives the folder where tasks put a bean's file, run drives a task to its end, and bean builds an
 * ApplicationBean with equal backup and recover paths. The main test backs messages up into an
 * encrypted XML file and restores them into a provider that already holds one. It then fails a
 * restore under another key and checks the manifest parts needed to be the SMS app. The other
 * tests show that a missing permission, a blocked target and a vanished APK each end at progress
 * -1.
 */
package com.norlenia.ubackup.logic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.smslibs.SmsService;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.impl.IBackupRecover;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Apps;
import host.Device;
import host.SmsProvider;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSBackupRecoverTest {

    /** <storage>/Android/data/<pkg>/backup/data, which the task classes put before a bean's file. */
    public static File data() {
        return new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup/data");
    }

    /** Runs the task as RecoverManager and BackupManager do (start on its own thread, poll) and returns its last progress. */
    public static int run(BackupConst.ActionType action, IBackupRecover task) {
        // The action goes on the shared DataManager singleton before the task starts, so the task
        // sees this call's action.
        DataManager.getInstance().setActionType(action);
        new Thread(task::start).start();
        int[] progress = new int[1];
        // Each polled value is stored by the lambda, so the returned number is the one that ended
        // the wait: 100 or -1.
        Wait.until(20000, () -> (progress[0] = task.getProgress()) == 100 || progress[0] == -1);
        task.cancel();
        return progress[0];
    }

    public static ApplicationBean bean(String file) {
        ApplicationBean bean = new ApplicationBean();
        bean.setBackupAbsoluteFile(file);
        bean.setRecoverAbsoluteFile(file);
        return bean;
    }

    /**
     * Lists every row of the fake SMS table by date as address, type, date and body joined by
     * spaces, the form the restore assertion compares against.
     */
    private static List<String> messages() {
        List<String> rows = new ArrayList<>();
        try (Cursor sms = RuntimeEnvironment.getApplication().getContentResolver().query(SmsProvider.SMS,
                new String[]{"address", "type", "date", "body"}, null, null, "date")) {
            while (sms.moveToNext()) {
                rows.add(sms.getString(0) + " " + sms.getInt(1) + " " + sms.getLong(2) + " " + sms.getString(3));
            }
        }
        return rows;
    }

    /**
     * Gives the first match's class name, taken from its activity or else its service, or the
     * action plus "unresolved", so a failed assertion names the intent that matched nothing.
     */
    private static String resolved(Intent intent, List<ResolveInfo> found) {
        return found.isEmpty() ? intent.getAction() + " unresolved"
                : found.get(0).activityInfo != null ? found.get(0).activityInfo.name : found.get(0).serviceInfo.name;
    }

    @Test
    public void smsAreBackedUpAndRestoredThroughTheSmsService() throws Exception {
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        SmsProvider.install();
        SmsProvider.add("10086", "您的余额为 8 元", 1700000000000L, 1);
        // The body holds angle brackets, which must come out escaped in the XML.
        SmsProvider.add("13800000001", "晚上七点<书店>见", 1700000100000L, 2);
        // This third message, of type 3, must be absent from the backup.
        SmsProvider.add("13800000001", "还没写完", 1700000200000L, 3);
        Context context = RuntimeEnvironment.getApplication();
        ApplicationBean bean = bean("/MyBackup/sms/sms.xml");

        assertEquals(100, run(BackupConst.ActionType.BACKUP, new SMSBackupRecover(context, bean)));
        File file = new File(data(), "MyBackup/sms/sms.xml");
        // The raw file must not show a body in plain text. It is then decrypted with the key
        // derived from abc123.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("书店"));
        String xml;
        try (InputStream in = ContactEncryption.decrypt(new FileInputStream(file), SystemUtil.getEncryption("abc123"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            xml = out.toString("UTF-8");
        }
        // Passing xml as the message prints the whole decrypted document if the check fails.
        assertTrue(xml, xml.contains("<body>晚上七点&lt;书店&gt;见</body>") && !xml.contains("还没写完"));

        // A new phone that kept one of the two messages: the other comes back, the kept one is not doubled.
        SmsProvider.install();
        SmsProvider.add("10086", "您的余额为 8 元", 1700000000000L, 1);
        assertEquals(100, run(BackupConst.ActionType.RECOVER, new SMSBackupRecover(context, bean)));
        // Exactly two rows in date order, so the message already present was not added a second
        // time.
        assertEquals("[10086 1 1700000000000 您的余额为 8 元, 13800000001 2 1700000100000 晚上七点<书店>见]", messages().toString());

        // Under another key the file cannot be read: once the service is done, the restore has
        // failed and written nothing.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "xyz789");
        SmsProvider.install();
        SMSBackupRecover restore = new SMSBackupRecover(context, bean);
        // Started by hand instead of through run, because progress alone cannot show when the
        // service has finished. The wait reads the task's private backupRecover binder by
        // reflection until it reports done.
        new Thread(restore::start).start();
        Wait.until(20000, () -> {
            SmsService.BackupRecoverBinder service = ReflectionHelpers.getField(restore, "backupRecover");
            return service != null && service.isDone();
        });
        // -1 is checked only once the service is done, and the provider must still be empty.
        assertEquals(-1, restore.getProgress());
        restore.cancel();
        assertTrue(messages().isEmpty());

        // The parts that let the user make the app the SMS app, which writing messages needs.
        PackageManager pm = context.getPackageManager();
        Intent deliver = new Intent("android.provider.Telephony.SMS_DELIVER");
        assertEquals("com.norlenia.ubackup.service.SmsReceivers", resolved(deliver, pm.queryBroadcastReceivers(deliver, 0)));
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message");
        assertEquals("com.norlenia.ubackup.service.MmsReceiver", resolved(push, pm.queryBroadcastReceivers(push, 0)));
        Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086"));
        assertEquals("com.norlenia.ubackup.service.ComposeSmsActivity", resolved(compose, pm.queryIntentActivities(compose, 0)));
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:10086"));
        assertEquals("com.norlenia.ubackup.service.HeadlessSmsSendService", resolved(respond, pm.queryIntentServices(respond, 0)));
    }

    @Test
    public void aBackupWithoutTheSmsPermissionFails() throws Exception {
        Device.grantPermissions();
        // All permissions are granted first, then READ_SMS alone is taken back.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        SmsProvider.install();
        SmsProvider.add("10086", "您的余额为 8 元", 1700000000000L, 1);
        ApplicationBean bean = bean("/MyBackup/sms/sms.xml");

        // The user refused the SMS permission: nothing can be read, so nothing is kept, and the
        // backup must not count as done.
        assertEquals(-1, run(BackupConst.ActionType.BACKUP, new SMSBackupRecover(RuntimeEnvironment.getApplication(), bean)));
        assertFalse(new File(data(), "MyBackup/sms/sms.xml").exists());
    }

    @Test
    public void aBackupWhoseFileCannotBeWrittenFails() throws Exception {
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        SmsProvider.install();
        SmsProvider.add("10086", "您的余额为 8 元", 1700000000000L, 1);
        // A folder stands where the backup file goes, so the file cannot be written: the backup
        // must not count as done.
        assertTrue(new File(data(), "MyBackup/sms/sms.xml").mkdirs());

        assertEquals(-1, run(BackupConst.ActionType.BACKUP, new SMSBackupRecover(RuntimeEnvironment.getApplication(), bean("/MyBackup/sms/sms.xml"))));
    }

    @Test
    public void appWhoseApkCannotBeCopiedIsNotReportedBackedUp() {
        // The app was listed for backup, then went away with its APK.
        Apps.install("com.example.notes", "Notes").delete();
        ApplicationBean bean = bean("/MyBackup/Notes.apk");
        bean.setPackageName("com.example.notes");
        bean.setBackupRootPath("/MyBackup/");

        assertEquals(-1, run(BackupConst.ActionType.BACKUP, new AppBackupRecover(RuntimeEnvironment.getApplication(), bean)));
        // No partial copy of the APK may be left in the data folder.
        assertFalse(new File(data(), "MyBackup/Notes.apk").exists());
    }
}
