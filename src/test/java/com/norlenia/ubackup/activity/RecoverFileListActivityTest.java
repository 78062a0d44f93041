/*
 * Tests the backup-set list screen: listing, details, rename, delete, opening a set, and the
 * timing between its delete worker and the UI. CloudRule provides the server that the backups run
 * against. twoSets builds two sets on disk, MyBackup and a config-only copy named 旅行. action and
 * deleteSelected drive a row's swipe buttons or the multi-select delete. Two cases use reflection
 * to reach the screen's worker and UI handlers, which lets them check the state between a
 * background delete and its UI update.
 */
package com.norlenia.ubackup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.norlenia.ubackup.R;
import com.norlenia.ubackup.config.BackupTask;
import com.norlenia.ubackup.config.ConfigManager;
import com.norlenia.ubackup.logic.RecoverTaskManager;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.widget.dialog.ModifyDialog;
import com.norlenia.ubackup.widget.listview.swipe.ItemActionLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.CloudRule;
import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.activity.RecoverDataSelectActivityTest.myBackup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecoverFileListActivityTest {
    @Rule
    public CloudRule cloud = new CloudRule();

    /** The swipe action of the list's first row: 0 delete, 1 details, 2 rename. */
    private static void action(Activity list, int index) {
        // Only the first child of the ListView is used, the top visible row.
        ViewGroup row = (ViewGroup) ((ListView) list.findViewById(R.id.recover_file_list_view)).getChildAt(0);
        ItemActionLayout actions = find(row);
        // Action buttons sit at even child indexes, so index 0, 1 and 2 click children 0, 2 and 4.
        actions.getChildAt(index * 2).performClick();
    }

    /**
     * Depth-first search of the view tree; returns the first ItemActionLayout found, or null if
     * the tree has none.
     */
    private static ItemActionLayout find(View view) {
        if (view instanceof ItemActionLayout) {
            return (ItemActionLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ItemActionLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** MyBackup (contacts) and a copy of its config in the set 旅行; returns 旅行's folder. */
    private File twoSets() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        RecoverDataSelectActivityTest.backUp(cloud.server, "联系人").finish();
        File trip = new File(myBackup().getParentFile(), "旅行");
        trip.mkdirs();
        // Only config.json is copied, so 旅行 is a second set whose config is the same as
        // MyBackup's.
        Files.copy(new File(myBackup(), "config.json").toPath(), new File(trip, "config.json").toPath());
        return trip;
    }

    /** A long press selects the set, the delete button deletes what is selected once confirmed. */
    private static void deleteSelected(Activity list, String name) {
        Screen.row(Screen.find(list, name)).performLongClick();
        list.findViewById(R.id.btnDelete).performClick();
        // Confirms with the 删除 button of the dialog that the delete button opened.
        Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void backupSetsAreListedShownRenamedAndDeleted() throws Exception {
        RecoverDataSelectActivityTest.phoneWithData();
        RecoverDataSelectActivityTest.backUp(cloud.server, "联系人", "Notes", "笔记.txt").finish();

        Activity list = Device.start(RecoverFileListActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(list).contains("MyBackup"));

        // Details of the set.
        action(list, 1);
        Activity info = Device.next(list);
        Wait.until(5000, () -> Device.texts(info).toString().contains("Notes"));
        String details = Device.texts(info).toString();
        // The details must show MyBackup's path and both item kinds, and must not show a literal
        // null for a missing field.
        assertTrue(details, details.contains("备份路径：" + myBackup()) && details.contains("联系人")
                && details.contains("文件") && !details.contains("null"));

        // Renamed: the folder and the files its config names.
        action(list, 2);
        ModifyDialog rename = (ModifyDialog) ShadowDialog.getLatestDialog();
        // The rename dialog starts with the set's current name filled in.
        assertEquals("MyBackup", rename.getText().toString());
        rename.getObject().setText("旅行");
        Screen.find(rename.getWindow().getDecorView(), "确定").performClick();
        Wait.until(5000, () -> Device.texts(list).contains("旅行"));
        File renamed = new File(myBackup().getParentFile(), "旅行");
        assertFalse(myBackup().exists());
        // Parsing and re-serialising with Gson puts the config in one compact form, whatever
        // spacing or escaping the file used, before the contains checks.
        String config = JsonParser.parseString(FileUtil.readString(new File(renamed, "config.json").getPath())).toString();
        // A rename must rewrite every path in the config to the new folder, and no /MyBackup/
        // entry may remain.
        assertTrue(config, config.contains("\"/旅行/Notes.apk\"") && config.contains("\"/旅行/contact/contact.xml\"")
                && !config.contains("\"/MyBackup/"));

        // Chosen: the selection screen shows that set.
        ((ListView) list.findViewById(R.id.recover_file_list_view)).performItemClick(null, 0, 0);
        Activity select = Device.next(list);
        Wait.until(5000, () -> Device.texts(select).contains("联系人"));
        List<String> texts = Device.texts(select);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("联系人", "应用", "共1项")));
        select.finish();

        // Deleted.
        action(list, 0);
        Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        Wait.until(5000, () -> !Device.texts(list).contains("旅行"));
        assertFalse(renamed.exists());
        assertTrue(Device.texts(list).toString(), Device.texts(list).contains("暂无备份"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void selectedBackupSetsAreDeletedAndTheOthersStay() throws Exception {
        File trip = twoSets();
        Activity list = Device.start(RecoverFileListActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(list).containsAll(Arrays.asList("MyBackup", "旅行")));

        deleteSelected(list, "旅行");

        // Once the worker is done, before the screen is told, the list's adapter still holds the
        // rows that the list was last told of: a ListView that finds them apart throws.
        Handler ui = ReflectionHelpers.getField(list, "mUiHandler");
        // Waits until the worker has posted its delete-done message but the UI thread has not
        // handled it yet. At that moment the count the ListView holds must still match its
        // adapter's count.
        Wait.forWork(() -> ui.hasMessages(RecoverFileListActivity.UI_THREAD_MSG_DELETE_TASK_SELECTED));
        ListView rows = list.findViewById(R.id.recover_file_list_view);
        assertEquals(rows.getCount(), rows.getAdapter().getCount());

        Wait.until(5000, () -> !Device.texts(list).contains("旅行"));
        assertFalse(trip.exists());
        assertTrue(Device.texts(list).contains("MyBackup"));
        assertTrue(new File(myBackup(), "config.json").exists());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aSetTappedWhileTheDeleteRunsIsNotDeleted() throws Exception {
        File trip = twoSets();
        Activity list = Device.start(RecoverFileListActivity.class.getName(), new Intent());
        Wait.until(5000, () -> Device.texts(list).containsAll(Arrays.asList("MyBackup", "旅行")));

        // The worker is still busy when the user confirms deleting 旅行 and then taps MyBackup.
        Handler work = ReflectionHelpers.getField(list, "mHandler");
        CountDownLatch busy = new CountDownLatch(1);
        work.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        deleteSelected(list, "旅行");
        ListView rows = list.findViewById(R.id.recover_file_list_view);
        View mine = Screen.row(Screen.find(list, "MyBackup"));
        // Taps MyBackup at its current position while the delete is still queued.
        rows.performItemClick(mine, rows.getPositionForView(mine), 0);
        // Releasing the worker lets the queued delete run; it must act on the selection as it was
        // at confirm time.
        busy.countDown();

        // Only what was selected when the delete was confirmed goes.
        Wait.until(5000, () -> !Device.texts(list).contains("旅行"));
        assertFalse(trip.exists());
        assertTrue(new File(myBackup(), "config.json").exists());
        assertTrue(Device.texts(list).contains("MyBackup"));
    }

    @Test
    public void renameOntoTheNameOfAnotherSetLeavesTheSetInItsFolder() throws Exception {
        File trip = twoSets();
        BackupTask mine = null;
        // Finds the scanned task whose backupPath is the MyBackup folder; twoSets also yields 旅行,
        // which is skipped.
        for (BackupTask task : ConfigManager.scanAllFolder()) {
            if (myBackup().equals(new File(task.backupPath))) {
                mine = task;
            }
        }

        // The folder cannot take the name of a set that is there: nothing comes back and the row
        // keeps pointing at MyBackup (pointing at 旅行, its delete would remove the other set).
        assertNull(new RecoverTaskManager().renameRecoverTask(mine, "旅行"));
        assertEquals(myBackup(), new File(mine.backupPath));
        assertTrue(new File(myBackup(), "contact/contact.xml").exists());
    }
}
