/*
 * Exercises the U-disk browser from one long test. An SD file is also mounted, so the USB list
 * must show only its own four entries. The test then sorts descending, copies a file into a
 * subfolder, and deletes a file after an upload screen was opened and closed. It also refreshes
 * after an outside change, filters through the inline filter panel, and reads the details dialog.
 * Finally, after unmounting, a new fragment must show the no-U-disk tip. The @After method resets
 * the static sort direction.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.ubackup.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shown;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shownView;
import static com.norlenia.ubackup.modules.delivery.SDFileManagerFragmentTest.open;
import static com.norlenia.ubackup.modules.delivery.SDFileManagerFragmentTest.put;
import static com.norlenia.ubackup.recent.RecentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class UDiskFileManagerFragmentTest {

    @After
    public void defaultSort() {
        // Only the direction is reset, because this test never changes the sort field.
        BaseFileManagerFragment.sortUpDown = 1;
    }

    @Test
    public void uDiskBrowserListsFiltersShowsDetailsAndDeletes() throws Exception {
        // A file on the SD card, so its absence from the USB list checks that volumes are kept
        // apart.
        put(Storage.mountSd(), "on-card.txt");
        File usb = Storage.mountUsb();
        File notes = put(usb, "notes.txt");
        put(usb, "photo.jpg");
        put(usb, "report.pdf");
        put(usb, "Sub/inner.txt");
        Activity main = open("U盘");
        Wait.until(5000, () -> Device.texts(main).contains("photo.jpg"));
        String[] all = {"Sub", "notes.txt", "photo.jpg", "report.pdf", "on-card.txt"};
        // Four of the five names, meaning Sub and the three USB files, with on-card.txt left out.
        assertEquals(4, shown(main, all).size());

        Toolbar toolbar = shownView(main, R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_down).performClick();
        // Only the direction is switched. Sub stays first and the files follow in reverse name
        // order: report.pdf, photo.jpg, notes.txt.
        Wait.until(2000, () -> shown(main, all).equals(Arrays.asList("Sub", "report.pdf", "photo.jpg", "notes.txt")));

        Screen.pressRow(main, "report.pdf");
        shownView(main, R.id.menu_copy).performClick();
        // Crumb path from the USB root to Sub. The copy is then checked on disk.
        BaseFileManagerFragmentTest.pasteInto(main, "U盘", "Sub");
        assertTrue(new File(usb, "Sub/report.pdf").exists());
        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("photo.jpg"));

        // Back from the destination chooser, nothing is ticked: a long press selects its row alone.
        Screen.pressRow(main, "photo.jpg");
        shownView(main, R.id.menu_upload).performClick();
        // Closes whatever activity the upload action started, returning to the list with that
        // screen gone.
        Device.next(main).finish();
        Screen.pressRow(main, "notes.txt");
        shownView(main, R.id.menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertFalse(notes.exists());
        // photo.jpg must still exist, which shows the earlier upload selection was not carried
        // into this delete.
        assertTrue(new File(usb, "report.pdf").exists() && new File(usb, "photo.jpg").exists());
        Wait.until(2000, () -> !Device.texts(main).contains("notes.txt"));

        put(usb, "later.txt");
        ((BaseFileManagerFragment) ((DeliveryActivity) main).getFragment()).mRefreshListener.onRefresh();
        Wait.until(5000, () -> Device.texts(main).contains("later.txt"));

        shownView(main, R.id.btn_select).performClick();
        // Gives the inline filter panel time to appear before its category row is looked up.
        settle(1000);
        Screen.find(main.findViewById(R.id.rv_filter), "文档").performClick();
        ((EditText) main.findViewById(R.id.et_search_text)).setText("rep");
        main.findViewById(R.id.tv_confirm).performClick();
        // With the category 文档 and the text "rep", only report.pdf passes among the given names.
        Wait.until(2000, () -> shown(main, all).equals(Arrays.asList("report.pdf")));

        Screen.pressRow(main, "report.pdf");
        shownView(main, R.id.menu_more).performClick();
        Screen.choose(main, "详情");
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The details text must begin with a name line for the pressed file, followed by a line
        // break.
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().startsWith("名称：report.pdf\n"));

        Storage.unmountAll();
        ((DeliveryActivity) main).addFragment(new UDiskFileManagerFragment());
        Wait.until(2000, () -> Device.texts(main).contains("您还没插入U盘"));
    }
}
