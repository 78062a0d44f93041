/*
 * Checks the screen where backup items are chosen across three tabs: system data, user apps and
 * files. It uses helpers from BackupProgressActivityTest to find pages, rows and tabs. Before each
 * test a key file and one contact are set up. Pressing 备份 shows a dialog while free space is
 * counted, and backup waits for that dialog to close before the test looks at toasts, started
 * screens or tips.
 */
package com.norlenia.ubackup.modules.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.fragment.BackupFileFragment;
import com.norlenia.ubackup.fragment.BackupSystemFragment;
import com.norlenia.ubackup.fragment.BackupUserAppFragment;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import host.Apps;
import host.ContactsProvider;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.find;
import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.page;
import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.row;
import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.showTab;
import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupDataSelectActivityTest {

    @Before
    public void keyAndData() {
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        ContactsProvider.install();
        ContactsProvider.add("张三", "13800000001");
    }

    /**
     * A row counts as chosen when the checkbox inside it is checked.
     */
    static boolean checked(View page, String text) {
        return ((CompoundButton) row(page, text).findViewById(R.id.checkbox)).isChecked();
    }

    /** Taps 备份 and waits until the space count that follows (a second at least, under its dialog) is over. */
    static void backup(Activity select) {
        Screen.find(select, "备份").performClick();
        Dialog count = ShadowDialog.getLatestDialog();
        // A null dialog also ends the wait, for a tap that showed no dialog.
        Wait.until(20000, () -> count == null || !count.isShowing());
    }

    @Test
    public void itemsOfTheThreeTabsAreCheckedAndUncheckedAndAnyOneCanBeBackedUp() throws Exception {
        Apps.install("com.example.notes", "Notes");
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());

        View system = page(select, BackupSystemFragment.class);
        tapRow(system, "联系人");
        assertTrue(checked(system, "联系人"));
        tapRow(system, "联系人");
        // Two taps on the contacts row leave nothing chosen, so the backup below stops with a
        // toast and starts no screen.
        assertFalse(checked(system, "联系人"));
        backup(select);
        assertEquals("请选择一项进行备份", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).peekNextStartedActivity());

        // An empty file area gives an empty files tab.
        showTab(select, 2);
        // With no files in storage, the files tab has no whole-folder row.
        assertNull(find(page(select, BackupFileFragment.class), "超级同步目录 全部文件"));

        // Select all on the apps tab, and back up the app alone.
        showTab(select, 1);
        View apps = page(select, BackupUserAppFragment.class);
        // The group check on the 共1项 header picks every app. The looper then runs 100 ms so the
        // selected-count text is updated before it is looked up.
        row(apps, "共1项").findViewById(R.id.group_check).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(find(apps, "已选1项"));
        backup(select);
        // With the single app chosen, the backup goes on to the progress screen.
        assertEquals(BackupProgressActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tooLittleFreeSpaceStopsTheBackupWithATip() throws Exception {
        // Internal storage is given 1000 blocks with 10 free and 10 available. Contacts alone then
        // cannot fit, so the space count ends in the low-space tip.
        ShadowStatFs.registerStats(Storage.internal(), 1000, 10, 10);
        Activity select = Device.start(BackupDataSelectActivity.class.getName(), new Intent());
        tapRow(page(select, BackupSystemFragment.class), "联系人");
        backup(select);
        assertNull(shadowOf(select).peekNextStartedActivity());
        Dialog tip = ShadowDialog.getLatestDialog();
        // The tip is searched in the dialog's decor view, and no screen has been started.
        assertNotNull(find(tip.getWindow().getDecorView(), "存储空间不足，请清理后再备份"));
    }
}
