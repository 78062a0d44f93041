/*
 * Drives the Recent tab. The launch scan groups recently modified files by type and folder, and
 * groups open their files. A group expands through its "更多" row, items can be deleted, and a
 * refresh picks up new files. The second test checks that deletion spares files unticked after
 * groups grew on refresh. Public helpers are shared with other tests: freshApp resets the static
 * scan lists and upload state, settle advances device time while background threads run, and file
 * creates a sized file. The h1600dp qualifier gives a 1600dp-tall screen, so more rows are laid
 * out at once.
 */
package com.norlenia.ubackup.recent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.ubackup.bean.ChildItemBean;
import com.norlenia.ubackup.bean.GroupItemBean;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RecentFragmentTest {

    /** A new app process: no recent-file scan and no upload from an earlier test. */
    public static void freshApp() {
        // Null marks that no scan has filled the lists; launchAfterScan waits for both to become
        // non-null.
        BaseApplication.mRecentFileList = null;
        BaseApplication.mRecentOtherFileList = null;
        UploadFileManager uploads = UploadFileManager.getInstance(RuntimeEnvironment.getApplication());
        // Clears any queued upload and the uploading flag, so no earlier test's upload shows up.
        uploads.clearUploadData();
        uploads.setIsUploading(false);
    }

    /** Lets deviceMs of device time pass while the app's own threads run (at 100 ms per 50 ms real). */
    public static void settle(long deviceMs) throws InterruptedException {
        // Each round sleeps 50 ms of real time, then advances the main looper 100 ms. For example,
        // deviceMs 250 runs at t = 0, 100 and 200: three rounds, 300 ms of device time.
        for (long t = 0; t < deviceMs; t += 100) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Starts the app, whose Recent tab is built once the splash's scan has found the recent files;
     * returns once the tab has rebuilt the list itself (and redraws from it 500 ms of device time later).
     */
    static Activity launchAfterScan() {
        // A one-element array lets the lambda store the scanned list, since captured locals must
        // be effectively final.
        List<?>[] scanned = new List<?>[1];
        Activity main = Device.launch(() -> BaseApplication.mRecentOtherFileList != null
                && (scanned[0] = BaseApplication.mRecentFileList) != null);
        // The tab has rebuilt its list once the field holds a different list object than the one
        // the scan left.
        Wait.forWork(() -> BaseApplication.mRecentFileList != scanned[0]);
        return main;
    }

    /** Whether the recent-file cache, which the Recent tab draws, lists a file named name. */
    static boolean cached(String name) {
        List<GroupItemBean> groups = RecentGroupData.getParseDatas();
        // A null cache counts as listing nothing, so the method returns false.
        for (int i = 0; groups != null && i < groups.size(); i++) {
            for (ChildItemBean child : groups.get(i).getChilds()) {
                if (name.equals(child.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A file of kb kilobytes at path under the internal storage, modified now. */
    public static File file(String path, int kb) throws Exception {
        File file = new File(Storage.internal(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives kb × 1024 bytes, computed as a long; 100 gives 102400 bytes.
            out.setLength(kb * 1024L);
        }
        return file;
    }

    @Test
    public void launchScansRecentFilesIntoGroupsThatOpenDeleteAndRefresh() throws Exception {
        freshApp();
        file("Pictures/a.jpg", 10);
        file("Pictures/b.png", 10);
        File song = file("Music/song.mp3", 100);
        File report = file("Documents/report.pdf", 100);
        for (int i = 1; i <= 4; i++) {
            // With report.pdf these make five documents, one more than the group shows before
            // expanding.
            file("Documents/note" + i + ".doc", 100);
        }
        Activity main = launchAfterScan();
        Wait.until(5000, () -> Device.texts(main).contains("Documents"));
        // The pictures group counts its 2 items and Documents counts 5, with an expand row.
        assertTrue(Device.texts(main).containsAll(Arrays.asList("图片", "2项", "音乐", "song.mp3", "5项", "更多")));
        assertEquals(4, documents(main));
        ((View) Screen.find(main, "更多").getParent()).performClick();
        Wait.until(2000, () -> documents(main) == 5);

        main.findViewById(R.id.iv_img).performClick();
        Activity preview = Device.start(GPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity());
        // The first image belongs to the two-picture group, so the preview shows "1/2".
        assertTrue(Device.texts(preview).contains("1/2"));
        Screen.tapRow(main, "song.mp3");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(song), open.getData());
        // Music opens with the generic audio type.
        assertEquals("audio/*", open.getType());
        // a file that is neither music nor a book opens with its data
        Screen.tapRow(main, "report.pdf");
        assertEquals(Uri.fromFile(report), shadowOf(main).getNextStartedActivity().getData());

        // A long press starts selection with that row ticked, then delete is confirmed in the
        // dialog.
        Screen.pressRow(main, "report.pdf");
        main.findViewById(R.id.menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertFalse(report.exists());
        // Removing the row from the list goes through a started service, which is run before
        // waiting for the row to vanish.
        Device.runStartedServices();
        Wait.until(5000, () -> !Device.texts(main).contains("report.pdf"));

        file("Download/new.pdf", 100);
        ((RecentFragment) ((DeliveryActivity) main).getFragment()).mRefreshListener.onRefresh();
        Device.runStartedServices();
        // the refresh redraws after 3 s of device time, from what the scan has cached by then
        Wait.forWork(() -> cached("new.pdf"));
        Wait.until(5000, () -> Device.texts(main).contains("new.pdf"));
    }

    @Test
    public void filesUntickedInGroupsThatGrewAreNotDeleted() throws Exception {
        freshApp();
        File older = file("Documents/older.doc", 100);
        File olderPicture = file("Pictures/older.jpg", 10);
        // Both first files are dated a minute back, so the files added after launch are newer.
        older.setLastModified(System.currentTimeMillis() - 60000);
        olderPicture.setLastModified(System.currentTimeMillis() - 60000);
        Activity main = launchAfterScan();
        Wait.until(5000, () -> Device.texts(main).contains("older.doc"));
        File newer = file("Documents/newer.doc", 100);
        File newerPicture = file("Pictures/newer.jpg", 10);
        ((RecentFragment) ((DeliveryActivity) main).getFragment()).mRefreshListener.onRefresh();
        Device.runStartedServices();
        Wait.forWork(() -> cached("newer.doc") && cached("newer.jpg"));
        Wait.until(5000, () -> Device.texts(main).contains("newer.doc"));

        // Each group ticked whole, then the file at its new place unticked: only that file stays.
        Screen.pressRow(main, "newer.doc");
        // Ticking the Documents group checkbox selects every file in it.
        Screen.row(Screen.find(main, "Documents")).findViewById(R.id.cb_select).performClick();
        // Tapping older.doc while selecting unticks it.
        Screen.tapRow(main, "older.doc");
        View pictures = Screen.row(Screen.find(main, "图片"));
        pictures.findViewById(R.id.cb_select).performClick();
        ((RecyclerView) pictures.findViewById(R.id.recycler_view)).getChildAt(1).findViewById(R.id.iv_img).performClick();
        main.findViewById(R.id.menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Only the ticked files, newer.doc and older.jpg, are deleted.
        assertFalse(newer.exists() || olderPicture.exists());
        assertTrue(older.exists() && newerPicture.exists());
    }

    /**
     * Counts the visible texts that end in .pdf or .doc, the document rows shown.
     */
    private static int documents(Activity main) {
        int count = 0;
        for (String text : Device.texts(main)) {
            count += text.endsWith(".pdf") || text.endsWith(".doc") ? 1 : 0;
        }
        return count;
    }
}
