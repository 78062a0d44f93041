/*
 * Holds shared fixtures for the activity tests plus one end-to-end cloud recovery test. The static
 * helpers seed a phone with a backup key, contacts, an app and files, run a backup to the end,
 * tick list groups, and inspect or remove what a run leaves behind. The test backs the data up to
 * a local CloudServer and deletes the local copies. It then recovers through the Mine tab's
 * source, key, selection and progress screens, and checks that the contacts, the APK install
 * intent and the files come back.
 */
package com.norlenia.ubackup.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupProgressActivityTest;
import com.norlenia.ubackup.modules.recover.RecoverProgressActivity;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Apps;
import host.Cloud;
import host.CloudServer;
import host.ContactsProvider;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverDataSelectActivityTest {

    public static File myBackup() {
        // The default backup set's folder, kept under the app's data folder on internal storage;
        // other tests rebuild paths and expected config entries from it.
        return new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup/data/MyBackup");
    }

    /** The backup key abc123 (with its security answers), two contacts, the app Notes and two files. */
    public static void phoneWithData() throws Exception {
        Device.grantPermissions();
        // The key and the security answers are written encrypted to the password file path; the
        // recovery test later logs in with the same key.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT, "北京,王老师,蓝色");
        ContactsProvider.install();
        // Operation order matters: index 0 creates the group and index 1 the raw contact, and the
        // later back references point at those two indexes.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                .withValue(ContactsContract.Groups.TITLE, "同事").build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, "张三"));
        ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, "13800000001"));
        ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, "zhang@example.com"));
        ops.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, "星辰书店"));
        ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, "周末有空"));
        ops.add(data(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, "老张"));
        // A group membership row takes the new group's row id from operation 0's result, putting
        // the contact in that group.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 1)
                .withValue("mimetype", CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValueBackReference(CommonDataKinds.GroupMembership.GROUP_ROW_ID, 0).build());
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        ContactsProvider.add("李四", "13800000002");
        Apps.install("com.example.notes", "Notes");
        // One file sits at the top of the root folder and another inside a subfolder, so both a
        // plain file and a folder are backed up and restored.
        Files.write(new File(FileUtil.getRootFolder(), "笔记.txt").toPath(), "读书笔记".getBytes(StandardCharsets.UTF_8));
        File chapter = new File(FileUtil.getRootFolder(), "书摘/第一章.txt");
        chapter.getParentFile().mkdirs();
        Files.write(chapter.toPath(), "摘录".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one data row for the raw contact created by operation 1, so it must be added after
     * that operation in the batch.
     */
    private static ContentProviderOperation data(String mimetype, String column, String value) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 1)
                .withValue("mimetype", mimetype).withValue(column, value).build();
    }

    /** Backs up the items named, from the Mine tab of the user logged in on server, to the end. */
    public static Activity backUp(CloudServer server, String... names) {
        // Waits up to 20 s for 完成 and hands back the progress screen, so callers can finish it or
        // tap its status.
        Activity progress = BackupProgressActivityTest.progressFor(server, names);
        Wait.until(20000, () -> "完成".contentEquals(((TextView) progress.findViewById(R.id.status)).getText()));
        return progress;
    }

    /** The restored contact: the newest raw contact's data, as "mimetype: data1" lines. */
    static List<String> newestContact() {
        List<String> rows = new ArrayList<>();
        // Picks the raw contact with the highest _id among those holding a data row whose data1
        // equals the given name. The comment above treats that contact as the newest one, the
        // restored copy.
        try (Cursor data = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"mimetype", "data1"}, "raw_contact_id = (SELECT MAX(_id) FROM raw_contacts WHERE _id IN"
                        + " (SELECT raw_contact_id FROM data WHERE data1 = '张三'))", null, null)) {
            while (data.moveToNext()) {
                String value = data.getString(1);
                // Group membership rows keep the group's row id in data1, so it is looked up and
                // replaced by the group title, or by "?" if no group matches.
                if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(data.getString(0))) {
                    try (Cursor group = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                            new String[]{"title"}, "_id = ?", new String[]{value}, null)) {
                        value = group.moveToFirst() ? group.getString(0) : "?";
                    }
                }
                rows.add(data.getString(0).replaceFirst(".*/", "") + ": " + value);
            }
        }
        return rows;
    }

    public static int contactsNamed(String name) {
        try (Cursor contacts = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, "display_name = ?", new String[]{name}, null)) {
            // Counts aggregated contacts with exactly this display name; after a restore onto the
            // same phone the original and the copy give 2.
            return contacts.getCount();
        }
    }

    /**
     * Deletes depth-first, because File.delete does not remove a folder that still has entries;
     * the boolean results are not checked.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, and the null check then skips
        // the loop.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Taps the check box of the group of the selection screen's list that is labelled label. */
    public static void checkGroup(Activity select, String label) {
        View row = Screen.find(select, label);
        // Climbs from the label's view to the direct child of the ExpandableListView, which is the
        // group row that holds group_check.
        while (!(row.getParent() instanceof ExpandableListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.group_check).performClick();
        // Runs the main looper so work posted by the click takes effect before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void recoverFromTheCloudFromTheMineTab() throws Exception {
        // Starts a local cloud server and logs the account in, so the backup and recovery below
        // talk to it.
        CloudServer server = Cloud.start();
        Cloud.logIn(server, "13800138000", "pass123");
        phoneWithData();
        // An earlier backup of the app, sent to the cloud on leaving its screen; then the phone loses the data.
        backUp(server, "联系人", "Notes", "笔记.txt", "书摘").findViewById(R.id.status).performClick();
        // The upload is taken as done once the server lists files for the account and the local
        // backup.zip has gone.
        Wait.until(10000, () -> !server.files("13800138000").isEmpty()
                && !new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup.zip").exists());
        // Removes the whole parent of MyBackup, so the recovery has to fetch the set from the
        // cloud.
        delete(myBackup().getParentFile());
        delete(new File(FileUtil.getRootFolder(), "笔记.txt"));
        delete(new File(FileUtil.getRootFolder(), "书摘"));

        Activity home = Device.launch();
        home.findViewById(R.id.navigation_mine).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.layout_recovery).performClick();
        Activity source = Device.next(home);
        // The source screen must offer 云盘 before it is confirmed.
        Wait.until(2000, () -> Device.texts(source).contains("云盘"));
        source.findViewById(R.id.btn_confirm).performClick();
        // Waits up to 15 s for the download; config.json being back in MyBackup shows the set was
        // fetched and unpacked.
        Wait.until(15000, () -> shadowOf(source).peekNextStartedActivity() != null);
        assertTrue(new File(myBackup(), "config.json").exists());

        // The key guards the backup: enter it, then choose what to recover.
        Activity login = Device.next(source);
        ((EditText) login.findViewById(R.id.et_input_password)).setText("abc123");
        // The key given here must match the one phoneWithData stored, or the selection screen is
        // not reached.
        login.findViewById(R.id.btn_login).performClick();
        Activity select = Device.next(login);
        assertTrue(select instanceof RecoverDataSelectActivity);
        Wait.until(5000, () -> Device.texts(select).contains("联系人"));
        List<String> texts = Device.texts(select);
        // Besides the contacts and apps groups, the file group must show its label and the count
        // 共2项 for the two backed-up entries.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("联系人", "应用", "超级同步目录 全部文件", "共2项")));
        checkGroup(select, "应用");
        checkGroup(select, "超级同步目录 全部文件");
        Screen.find(select, "恢复").performClick();
        // The selection screen finishes itself once recovery starts.
        assertTrue(select.isFinishing());

        Activity progress = Device.next(select);
        assertTrue(progress instanceof RecoverProgressActivity);
        TextView status = progress.findViewById(R.id.status);
        Wait.until(20000, () -> "完成".contentEquals(status.getText()));
        assertTrue(Device.texts(progress).toString(), Device.texts(progress).containsAll(Arrays.asList("恢复成功", "已恢复数量：2", "笔记.txt", "书摘")));

        // The contacts are back with their fields, the installer is offered the APK, the files are back.
        assertEquals(2, contactsNamed("张三"));
        assertEquals(2, contactsNamed("李四"));
        // The restored contact must keep every field and its group, checked in the short
        // "mimetype: value" form that newestContact builds.
        List<String> contact = newestContact();
        assertTrue(contact.toString(), contact.containsAll(Arrays.asList("phone_v2: 13800000001", "email_v2: zhang@example.com",
                "organization: 星辰书店", "note: 周末有空", "nickname: 老张", "group_membership: 同事")));
        Application app = RuntimeEnvironment.getApplication();
        Intent install = shadowOf(app).getNextStartedActivity();
        // Other intents may come before the installer intent in the queue, so entries are dropped
        // until the first ACTION_VIEW.
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri apk = install.getData();
        // The APK is shared through the app's FileProvider with a read grant, since the installer
        // cannot open the file path directly.
        assertEquals("com.norlenia.ubackup.fileprovider", apk.getAuthority());
        assertTrue(apk.toString(), apk.getPath().endsWith("/MyBackup/Notes.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("读书笔记", new String(Files.readAllBytes(new File(FileUtil.getRootFolder(), "笔记.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("摘录", new String(Files.readAllBytes(new File(FileUtil.getRootFolder(), "书摘/第一章.txt").toPath()), StandardCharsets.UTF_8));

        // Tapping the status of the finished recovery leads on to DeliveryActivity.
        status.performClick();
        assertEquals("com.norlenia.ubackup.modules.delivery.DeliveryActivity",
                shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        // Stops the local server started at the top of the test.
        server.stop();
    }
}
