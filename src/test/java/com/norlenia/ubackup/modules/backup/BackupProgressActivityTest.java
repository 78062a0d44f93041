/*
 * Robolectric tests that drive the backup flow the way a user does and then check what it
 * produced. The fake cloud server comes from the CloudRule field. A test seeds contacts, an
 * installed app and files, walks from the Mine tab to the progress screen, and checks the totals
 * and texts shown. It then checks the files under myBackup(), the entries of config.json and the
 * zip the server receives. The static helpers find a selection-screen page by the type of its
 * fragment and tap list rows by their visible text. A page must be fetched with page before its
 * rows are searched, because page waits until the list has an adapter. progressFor, keyAndContacts
 * and entry let later tests reach a running backup with less setup.
 */
package com.norlenia.ubackup.modules.backup;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.asepwdset.LoginActivityTest;
import com.norlenia.ubackup.fragment.BackupFileFragment;
import com.norlenia.ubackup.fragment.BackupSystemFragment;
import com.norlenia.ubackup.fragment.BackupUserAppFragment;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.SystemUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import host.Apps;
import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.ContactsProvider;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupProgressActivityTest {
    /**
     * Each test logs in to cloud.server, and the final upload is read back from this server.
     */
    @Rule
    public CloudRule cloud = new CloudRule();

    /** The backup folder everything lands in: <storage>/Android/data/<pkg>/backup/data/MyBackup. */
    public static File myBackup() {
        // Only the path is built here; nothing is created, so tests check existence themselves, as
        // the cancel test does.
        return new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup/data/MyBackup");
    }

    /** The page of the selection screen that the fragment of type fills, once it shows its data. */
    public static View page(Activity select, Class<?> type) {
        // The one-element array lets the polling lambda hand its result out, since a lambda may
        // only capture effectively final locals.
        View[] page = new View[1];
        Wait.until(5000, () -> {
            for (Fragment fragment : ((FragmentActivity) select).getSupportFragmentManager().getFragments()) {
                // A fragment counts only if it has the requested type and its view already exists;
                // fragments whose view is still null are skipped on this poll.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    ExpandableListView list = fragment.getView().findViewById(R.id.backup_data_list);
                    // The page is ready only once its ExpandableListView has an adapter; until
                    // then the slot is reset to null so the wait keeps polling.
                    page[0] = list.getExpandableListAdapter() != null ? fragment.getView() : null;
                }
            }
            return page[0] != null;
        });
        // Idling the main looper lets posted layout work finish, so the list's rows exist before
        // callers search them.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return page[0];
    }

    /**
     * Depth-first search in child-index order; it returns the first TextView whose text equals
     * text character for character (contentEquals also works for styled text), or null. For a view
     * that is not a ViewGroup, the loop condition is false at once.
     */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the page's list that shows text. */
    public static View row(View page, String text) {
        View view = find(page, text);
        // The text is the failure message, so a missing row names what was looked for.
        assertNotNull(text, view);
        // Climbs to the direct child of the ExpandableListView, which is the row that handles the
        // click; the text must therefore sit inside such a list.
        while (!(view.getParent() instanceof ExpandableListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row of the page's list that shows text. */
    public static void tapRow(View page, String text) {
        row(page, text).performClick();
        // Idling after the click lets the selection change be applied before the next tap or
        // check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Taps a tab of the selection screen. */
    public static void showTab(Activity select, int tab) {
        ((TabLayout) select.findViewById(R.id.tabLayout)).getTabAt(tab).select();
    }

    /**
     * Collects the whole stream before decoding, so a UTF-8 character split across two 4096-byte
     * reads is still decoded correctly; the stream is not closed here.
     */
    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The 800dp screen height lets more rows be laid out at once; list views only create the
     * children they show, and find can only match those.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void backupOfContactsAppAndFilesFromTheMineTab() throws Exception {
        CloudServer server = cloud.server;
        // The session is set up before launch, so the backup can finish with a cloud target and
        // the upload at the end has an account.
        Cloud.logIn(server, "13800138000", "pass123");
        ContactsProvider.install();
        // Two contacts are added so that the decrypted XML can be checked for the first one's name
        // and the second one's number.
        ContactsProvider.add("张三", "13800000001");
        ContactsProvider.add("李四", "13800000002");
        // The returned APK file is later compared byte for byte with the copy in the backup.
        File apk = Apps.install("com.example.notes", "Notes");
        File notes = new File(FileUtil.getRootFolder(), "笔记.txt");
        Files.write(notes.toPath(), "读书笔记".getBytes(StandardCharsets.UTF_8));
        // The nested file checks that subfolders keep their structure under superFolder.
        File chapter = new File(FileUtil.getRootFolder(), "书摘/第一章.txt");
        chapter.getParentFile().mkdirs();
        Files.write(chapter.toPath(), "摘录".getBytes(StandardCharsets.UTF_8));

        Activity home = Device.launch();
        home.findViewById(R.id.navigation_mine).performClick();
        // Idling lets the Mine tab be shown before its backup entry is clicked.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.layout_backup).performClick();

        // No key yet: create one, then the security questions.
        Activity login = Device.next(home);
        // With no stored key, the first screen offers to create one, which this text shows.
        assertTrue(Device.texts(login).contains("创建加密密钥"));
        ((EditText) login.findViewById(R.id.et_password)).setText("abc123");
        ((EditText) login.findViewById(R.id.et_confirm_password)).setText("abc123");
        login.findViewById(R.id.btn_login).performClick();
        Activity questions = Device.next(login);
        ((EditText) questions.findViewById(R.id.et_answer_1)).setText("北京");
        ((EditText) questions.findViewById(R.id.et_answer_2)).setText("王老师");
        ((EditText) questions.findViewById(R.id.et_answer_3)).setText("蓝色");
        questions.findViewById(R.id.btn_confirm).performClick();

        // Choose the contacts, the app and (select all) the files.
        Activity select = Device.next(questions);
        assertTrue(select instanceof BackupDataSelectActivity);
        // Each page is waited for before it is tapped, because the fragments load their lists on
        // their own schedule.
        tapRow(page(select, BackupSystemFragment.class), "联系人");
        tapRow(page(select, BackupUserAppFragment.class), "应用");
        tapRow(page(select, BackupUserAppFragment.class), "Notes");
        // The files page is on tab index 2 and must be selected before page can find its loaded
        // list.
        showTab(select, 2);
        tapRow(page(select, BackupFileFragment.class), "超级同步目录 全部文件");
        Screen.find(select, "备份").performClick();
        // The selection screen only records the intent it starts, which is then used to build the
        // progress screen by hand.
        Wait.until(5000, () -> shadowOf(select).peekNextStartedActivity() != null);

        // Every total the screen shows is recorded, from its creation on (the backup starts in onCreate).
        ActivityController<BackupProgressActivity> started = Robolectric.buildActivity(BackupProgressActivity.class,
                shadowOf(select).getNextStartedActivity()).create();
        // Keeps each distinct, non-empty total in the order it first appears; repeats of a value
        // are not added again.
        List<String> totals = new ArrayList<>();
        ((TextView) started.get().findViewById(R.id.total_percent)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (text.length() > 0 && !totals.contains(text.toString())) {
                    totals.add(text.toString());
                }
            }
        });
        // create() has already run, so only the remaining lifecycle steps are driven here.
        Activity progress = started.start().postCreate(null).resume().visible().topActivityResumed(true).get();
        ShadowLooper.idleMainLooper();
        TextView status = progress.findViewById(R.id.status);
        // "完成" in the status view marks the end of the backup.
        Wait.until(20000, () -> status.getText().toString().equals("完成"));
        // The middle totals must have been shown, not just the final value.
        assertTrue(totals.toString(), totals.contains("25") && totals.contains("50") && totals.contains("75"));
        List<String> texts = Device.texts(progress);
        assertTrue(texts.toString(), texts.contains("备份成功到云盘") && texts.contains("Notes")
                && texts.contains("已备份数量：2") && texts.contains("笔记.txt"));

        // On disk: the encrypted contacts, the APK copy, the copied file and config.json.
        byte[] contacts = Files.readAllBytes(new File(myBackup(), "contact/contact.xml").toPath());
        // The plain name must not appear in the stored bytes, which shows that the file was
        // encrypted.
        assertFalse(new String(contacts, StandardCharsets.UTF_8).contains("张三"));
        // The key is derived from the password with SystemUtil.getEncryption, the same password
        // that was set on the key screen.
        String xml = read(ContactEncryption.decrypt(new FileInputStream(new File(myBackup(), "contact/contact.xml")),
                SystemUtil.getEncryption("abc123")));
        assertTrue(xml, xml.contains("<name>张三</name>") && xml.contains("13800000002"));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(myBackup(), "Notes.apk").toPath()));
        assertEquals("读书笔记", new String(Files.readAllBytes(new File(myBackup(), "superFolder/笔记.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("摘录", new String(Files.readAllBytes(new File(myBackup(), "superFolder/书摘/第一章.txt").toPath()), StandardCharsets.UTF_8));

        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(new File(myBackup(), "config.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("pollux", config.get("device").getAsString());
        assertEquals(1, config.get("bakVersion").getAsInt());
        JsonArray packages = config.getAsJsonArray("packages");
        // There is one entry each for the app, the contacts and the files.
        assertEquals(packages.toString(), 3, packages.size());
        // The bakFile paths start at /MyBackup, so they are relative to the backup data folder;
        // contacts are keyed by the dialer package and files by "文件".
        assertEquals("/MyBackup/Notes.apk", entry(packages, "com.example.notes").get("bakFile").getAsString());
        assertEquals("/MyBackup/contact/contact.xml", entry(packages, "com.android.dialer").get("bakFile").getAsString());
        assertEquals("/MyBackup/superFolder", entry(packages, "文件").get("bakFile").getAsString());

        // Leaving uploads the zipped backup data folder as the user's newest backup.
        status.performClick();
        assertTrue(progress.isFinishing());
        Wait.until(10000, () -> !server.files("13800138000").isEmpty());
        CloudServer.CloudFile zip = server.files("13800138000").get(0);
        assertEquals(0, zip.userType);
        assertEquals(1, zip.fileType);
        List<String> names = new ArrayList<>();
        // try-with-resources closes the zip after its entry names are copied.
        try (ZipFile entries = new ZipFile(zip.blob)) {
            entries.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Entries start with MyBackup/, so the zip holds the folder itself; containsAll allows
        // extra entries.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("MyBackup/config.json", "MyBackup/contact/contact.xml",
                "MyBackup/Notes.apk", "MyBackup/superFolder/笔记.txt", "MyBackup/superFolder/书摘/第一章.txt")));
        // The local backup.zip must be deleted once the upload is done.
        Wait.until(5000, () -> !new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup.zip").exists());
    }

    /**
     * The progress screen for the items named, reached as the user does: logged in, the Mine tab's
     * 备份, the items ticked on the selection screen's tabs, then 备份.
     */
    public static Activity progressFor(CloudServer server, String... names) {
        // Logs in on every call, so each backup in a test has a session.
        Cloud.logIn(server, "13800138000", "pass123");
        Activity select = LoginActivityTest.fromMineTab(R.id.layout_backup);
        View system = page(select, BackupSystemFragment.class);
        View apps = page(select, BackupUserAppFragment.class);
        // The "应用" row is tapped only when the apps page shows it.
        if (find(apps, "应用") != null) {
            tapRow(apps, "应用");
        }
        showTab(select, 2);
        View files = page(select, BackupFileFragment.class);
        for (String name : names) {
            // Each name is tapped on the first page that shows it, checked in the order system,
            // apps, files. A name found on neither of the first two goes to the files page, where
            // tapRow fails if it is missing.
            View page = find(system, name) != null ? system : find(apps, name) != null ? apps : files;
            tapRow(page, name);
        }
        BackupDataSelectActivityTest.backup(select);
        // Waiting for the started intent makes sure the backup action went through before the next
        // activity is taken.
        Wait.until(5000, () -> shadowOf(select).peekNextStartedActivity() != null);
        Wait.deviceFrames();
        // Returns the activity started by the selection screen, which is the progress screen.
        return Device.next(select);
    }

    /**
     * Prepares a device for progressFor: permissions granted, the upload_backup_switch preference
     * off, a password file encrypted with "abc123", and one contact.
     */
    static void keyAndContacts() {
        Device.grantPermissions();
        SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", false);
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        ContactsProvider.install();
        ContactsProvider.add("张三", "13800000001");
    }

    @Test
    public void laterBackupKeepsTheEarlierEntriesOfConfigJson() throws Exception {
        keyAndContacts();
        Apps.install("com.example.notes", "Notes");
        // The first backup must reach "完成" before the second starts, so both write to the same
        // config.json in turn.
        Activity first = progressFor(cloud.server, "联系人");
        Wait.until(20000, () -> "完成".contentEquals(((TextView) first.findViewById(R.id.status)).getText()));
        Activity second = progressFor(cloud.server, "Notes");
        Wait.until(20000, () -> "完成".contentEquals(((TextView) second.findViewById(R.id.status)).getText()));

        JsonArray packages = JsonParser.parseString(FileUtil.readString(new File(myBackup(), "config.json").getPath()))
                .getAsJsonObject().getAsJsonArray("packages");
        // Exactly two entries means the second backup added its own entry and neither lost nor
        // duplicated the first one.
        assertEquals(packages.toString(), 2, packages.size());
        assertEquals("/MyBackup/contact/contact.xml", entry(packages, "com.android.dialer").get("bakFile").getAsString());
        assertEquals("/MyBackup/Notes.apk", entry(packages, "com.example.notes").get("bakFile").getAsString());
        // The first backup's contact file must survive the second backup.
        assertTrue(new File(myBackup(), "contact/contact.xml").exists());
    }

    @Test
    public void cancelledBackupIsRemoved() {
        keyAndContacts();
        Apps.install("com.example.notes", "Notes");
        Activity cancelled = progressFor(cloud.server, "联系人", "Notes");
        TextView status = cancelled.findViewById(R.id.status);
        // cancelled once the backup is under way (its first progress is shown)
        Wait.until(20000, () -> ((TextView) cancelled.findViewById(R.id.total_percent)).length() > 0);
        // While the backup runs, the status view reads "取消" and acts as the cancel button.
        assertEquals("取消", status.getText().toString());
        status.performClick();
        assertTrue(cancelled.isFinishing());
        // Cancelling removes the whole backup folder.
        Wait.until(5000, () -> !myBackup().exists());
        // The folder is checked again after three more seconds of main-looper time, so a late
        // write by the stopped backup would show up as a recreated folder.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(myBackup().exists());
    }

    /**
     * Linear search by packageName that returns the first match. When there is none, it throws
     * AssertionError listing the array, so a missing entry fails like an assertion; each element
     * must be an object with a packageName string.
     */
    public static JsonObject entry(JsonArray packages, String packageName) {
        for (JsonElement element : packages) {
            if (packageName.equals(element.getAsJsonObject().get("packageName").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError(packageName + " not in " + packages);
    }
}
