/*
 * Robolectric tests drive the backup selection screen: each case seeds the device through
 * RecoverDataSelectActivityTest.phoneWithData, starts BackupDataSelectActivity, toggles rows by
 * their visible labels and checks what the screen does next. The first case follows the backup
 * into BackupProgressActivity and reads config.json in the MyBackup folder to see that the checked
 * items were written. The other cases check three things: the backup button stays enabled after a
 * row is unchecked again, the free-space check ignores a large unchecked app, and a screen
 * destroyed mid-load never gets a list adapter. BusyContacts holds a contacts query open on two
 * static latches, so the last case can destroy the activity at a chosen moment.
 */
package com.norlenia.ubackup.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupProgressActivity;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;

import host.Apps;
import host.ContactsProvider;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.activity.RecoverDataSelectActivityTest.myBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupDataSelectActivityTest {

    @Test
    @Config(qualifiers = "h800dp")
    public void oldSelectionScreenBacksUpWhatIsChecked() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        // The shared DataManager singleton gets the BACKUP action type before the screen starts,
        // the same value MainActivity records when its backup button is tapped.
        DataManager.getInstance().setActionType(BackupConst.ActionType.BACKUP);
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(select).contains("联系人") && Device.texts(select).contains("应用"));
        // checkGroup ticks the whole 应用 group, and tapRow then checks the single 联系人 row, so both
        // kinds of item are selected.
        RecoverDataSelectActivityTest.checkGroup(select, "应用");
        Screen.tapRow(select, "联系人");
        Screen.find(select, "备份").performClick();
        // Waits until the click has queued an activity start; only then does the selection screen
        // hand over to the progress screen.
        Wait.until(5000, () -> shadowOf(select).peekNextStartedActivity() != null);

        Activity progress = Device.next(select);
        assertTrue(progress instanceof BackupProgressActivity);
        // The status text is polled for up to 20 s until it reads 完成, which marks the end of the
        // backup.
        Wait.until(20000, () -> "完成".contentEquals(((TextView) progress.findViewById(R.id.status)).getText()));
        String config = FileUtil.readString(new File(myBackup(), "config.json").getPath());
        // Paths in config.json are rooted at the set's folder name, /MyBackup; passing the whole
        // config as the message shows it when the check fails.
        assertTrue(config, config.contains("\"/MyBackup/Notes.apk\"") && config.contains("\"/MyBackup/contact/contact.xml\""));
        assertTrue(new File(myBackup(), "Notes.apk").exists() && new File(myBackup(), "contact/contact.xml").exists());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void uncheckingTheLastSystemItemKeepsBackupForTheCheckedApps() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(select).contains("联系人") && Device.texts(select).contains("应用"));
        RecoverDataSelectActivityTest.checkGroup(select, "应用");
        Screen.tapRow(select, "联系人");
        // A second tap unchecks 联系人 again, leaving only the app group checked; the backup button
        // must still be enabled for those apps.
        Screen.tapRow(select, "联系人");
        assertTrue(Screen.find(select, "备份").isEnabled());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void spaceCheckCountsOnlyTheCheckedItems() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        // Notes is a 200 MiB app left unchecked; 150 MiB are free, enough for the contacts.
        try (RandomAccessFile apk = new RandomAccessFile(Apps.install("com.example.notes", "Notes"), "rw")) {
            // setLength grows the installed APK to 200 × 1024 × 1024 = 209,715,200 bytes without
            // writing data; try-with-resources closes the file before the screen measures it.
            apk.setLength(200 * 1024 * 1024);
        }
        // ShadowStatFs counts 4096-byte blocks, so 38400 free and available blocks give
        // 157,286,400 bytes (150 MiB): less than the unchecked app, but enough for the contacts.
        ShadowStatFs.registerStats(Storage.internal(), 100000, 38400, 38400);
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(select).contains("联系人"));
        Screen.tapRow(select, "联系人");
        Screen.find(select, "备份").performClick();
        Wait.until(5000, () -> shadowOf(select).peekNextStartedActivity() != null);
        // The progress screen can only start if the space check counted the contacts alone and not
        // the 200 MiB app.
        assertEquals(BackupProgressActivity.class.getName(), shadowOf(select).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The contacts provider while busy: a query waits for free, and opens entered when it comes. */
    public static class BusyContacts extends ContactsProvider {
        /**
         * Counted down by the first query, so the test knows the loading worker is inside the
         * provider.
         */
        static final CountDownLatch entered = new CountDownLatch(1);
        /**
         * Released by the test; until then every query blocks.
         */
        static final CountDownLatch free = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Signals before blocking, so the test can wait for the worker to arrive in the query
            // rather than guess a delay.
            entered.countDown();
            try {
                // Waits with no timeout; an interrupt is swallowed and the query then goes on as
                // normal.
                free.await();
            } catch (InterruptedException ignored) {
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void screenDestroyedWhileLoadingIsNotFilled() throws Exception {
        Device.grantPermissions();
        // BusyContacts is registered under the contacts authority, so the screen's contact loading
        // passes through the latches.
        Robolectric.setupContentProvider(BusyContacts.class, ContactsContract.AUTHORITY);
        // setup() runs create, start and resume; the list loading then runs on a worker, which
        // blocks inside BusyContacts.query.
        ActivityController<BackupDataSelectActivity> controller = Robolectric.buildActivity(BackupDataSelectActivity.class).setup();
        BackupDataSelectActivity select = controller.get();
        // The screen is rotated away while the worker is still loading the lists.
        BusyContacts.entered.await();
        // The activity is taken through pause, stop and destroy while the worker is still held in
        // the query.
        controller.pause().stop().destroy();
        // Freeing the query lets the worker finish loading and post its result to the screen's
        // handler.
        BusyContacts.free.countDown();
        Wait.forWork(() -> select.mHandler.hasMessages(10)); // MSG_PRELOAD_DATA_FINISHED
        // Running the main looper delivers the posted message to the destroyed activity; a null
        // adapter afterwards shows the lists were not filled.
        ShadowLooper.idleMainLooper();
        assertNull(((ExpandableListView) select.findViewById(R.id.backup_data_list)).getExpandableListAdapter());
    }
}
