/*
 * Tests of the file manager's actions on internal storage: opening a file with a tap, and
 * long-press plus menu actions for details, rename, share, copy, move and delete. It also covers
 * moves that must be refused or must leave the source in place. Files come from
 * RecentFragmentTest.file(name, n), whose size checks here read n × 1024 bytes (3 gives 3072).
 * pasteInto drives the target chooser that copy and move open, then calls pasted to wait for the
 * paste's progress dialog to close before the disk is checked.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.editText;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.openInternalStorage;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shownView;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.tapIn;
import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 1600dp screen height keeps every row of these short listings laid out, so they can be found
 * by text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BaseFileManagerFragmentTest {

    @Test
    public void filesOpenShowDetailsRenameShareCopyMoveAndDelete() throws Exception {
        File a = file("a.txt", 3);
        File song = file("b.mp3", 1);
        File pdf = file("c.pdf", 1);
        file("Documents/keep.txt", 1);
        Activity main = openInternalStorage();
        Wait.until(5000, () -> Device.texts(main).contains("a.txt"));

        Screen.tapRow(main, "a.txt");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(a), open.getData());
        assertEquals("text/plain", open.getType());
        Screen.tapRow(main, "b.mp3");
        assertEquals("audio/*", shadowOf(main).getNextStartedActivity().getType());
        Screen.tapRow(main, "c.pdf");
        assertEquals(Uri.fromFile(pdf), shadowOf(main).getNextStartedActivity().getData());

        // A long press selects the row; details, rename and share are under menu_more.
        Screen.pressRow(main, "a.txt");
        shownView(main, R.id.menu_more).performClick();
        Screen.choose(main, "详情");
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().startsWith("名称：a.txt\n"));
        details.dismiss();

        Screen.pressRow(main, "a.txt");
        shownView(main, R.id.menu_more).performClick();
        Screen.choose(main, "重命名");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(rename.getWindow().getDecorView()).setText("renamed.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File renamed = new File(Storage.internal(), "renamed.txt");
        // The rename must happen on disk: the new name exists and the old file is gone.
        Wait.until(2000, () -> renamed.exists() && !a.exists());
        Wait.until(2000, () -> Device.texts(main).contains("renamed.txt"));

        Screen.pressRow(main, "renamed.txt");
        shownView(main, R.id.menu_more).performClick();
        Screen.choose(main, "分享");
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent; the stream Uri
        // comes from the app's FileProvider authority rather than a file Uri.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norlenia.ubackup.fileprovider", shared.getAuthority());
        assertEquals("renamed.txt", shared.getLastPathSegment());

        Screen.pressRow(main, "renamed.txt");
        shownView(main, R.id.menu_copy).performClick();
        pasteInto(main, "内部存储", "Documents");
        // The copy has the full 3072 bytes and the original stays.
        assertEquals(3072, new File(Storage.internal(), "Documents/renamed.txt").length());
        assertTrue(renamed.exists());

        // Back leaves Documents for the root listing, where b.mp3 is shown.
        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("b.mp3"));
        Screen.pressRow(main, "b.mp3");
        shownView(main, R.id.menu_move).performClick();
        pasteInto(main, "内部存储", "Documents");
        assertTrue(new File(Storage.internal(), "Documents/b.mp3").exists() && !song.exists());

        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("c.pdf"));
        Screen.pressRow(main, "c.pdf");
        shownView(main, R.id.menu_move).performClick();
        // Moving c.pdf into the folder it already sits in must leave the file whole at 1024 bytes.
        pasteInto(main, "内部存储");
        assertEquals(1024, pdf.length());
        Wait.until(2000, () -> Device.texts(main).contains("c.pdf"));
        Screen.pressRow(main, "c.pdf");
        shownView(main, R.id.menu_delete).performClick();
        // Deletion needs the confirm dialog's tv_sure.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertFalse(pdf.exists());
        Wait.until(2000, () -> !Device.texts(main).contains("c.pdf"));
    }

    @Test
    public void folderMovesIntoAFolderWhoseNameStartsWithItsOwnButNotIntoItself() throws Exception {
        file("Rep/r.txt", 1);
        file("Reports/keep.txt", 1);
        Activity main = openInternalStorage();
        Wait.until(5000, () -> Device.texts(main).contains("Rep"));

        Screen.pressRow(main, "Rep");
        shownView(main, R.id.menu_move).performClick();
        pasteInto(main, "内部存储", "Rep");
        assertEquals("无法将一个文件夹粘贴到自身或者它的子目录", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Storage.internal(), "Rep/r.txt").exists());

        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("Reports"));
        Screen.pressRow(main, "Rep");
        shownView(main, R.id.menu_move).performClick();
        pasteInto(main, "内部存储", "Reports");
        assertTrue(new File(Storage.internal(), "Reports/Rep/r.txt").exists());
        assertFalse(new File(Storage.internal(), "Rep").exists());
    }

    @Test
    public void fileWhoseCopyCannotBeWrittenStaysWhereItWasAfterAMove() throws Exception {
        File a = file("a.txt", 3);
        file("Documents/a.txt/inner.txt", 1); // a folder named a.txt in the target: the copy cannot be written
        Activity main = openInternalStorage();
        Wait.until(5000, () -> Device.texts(main).contains("a.txt"));

        Screen.pressRow(main, "a.txt");
        shownView(main, R.id.menu_move).performClick();
        pasteInto(main, "内部存储", "Documents");
        // The move must not delete a.txt, because its copy was never written; the source keeps all
        // 3072 bytes and the blocking folder keeps its content.
        assertEquals(3072, a.length());
        assertTrue(new File(Storage.internal(), "Documents/a.txt/inner.txt").exists());
    }

    /** In the target chooser: the storage, then down the folders, then paste. */
    static void pasteInto(Activity main, String... path) {
        // Copy and move switch the activity to CopyFileFragment, which must be showing before its
        // storage and folder rows are tapped.
        Wait.until(5000, () -> ((DeliveryActivity) main).getFragment() instanceof CopyFileFragment);
        for (String folder : path) {
            // The path is tapped in order: the storage row first, then each folder below it.
            tapIn(main, folder);
        }
        shownView(main, R.id.menu_paste).performClick();
        pasted(main);
    }

    /** Waits until the paste's progress dialog is gone (the list has reloaded by then). */
    static void pasted(Activity main) {
        // The fragment showing at call time must be the one doing the paste, since its
        // progressDialog field is read directly.
        BaseFileManagerFragment target = (BaseFileManagerFragment) ((DeliveryActivity) main).getFragment();
        Wait.until(5000, () -> !target.progressDialog.isShowing());
    }
}
