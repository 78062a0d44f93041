/*
 * Tests the SD-card browser and provides put and open to the other delivery tests. put makes an
 * empty file and its parent folders on a given volume. open launches the app and taps a storage
 * row on the classify tab. The first test browses a mounted card, enters a folder, opens a song
 * and goes back. The second checks the empty-card tip, that it appears once after a refresh, and
 * the no-card tip after unmounting.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.crumbs;
import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static com.norlenia.ubackup.recent.RecentFragmentTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SDFileManagerFragmentTest {

    static File put(File volume, String path) throws Exception {
        File file = new File(volume, path);
        // Parent folders are created first, so nested paths such as Music/x.mp3 work.
        file.getParentFile().mkdirs();
        // Opening with "rw" creates the file with zero length when it is absent. It is closed at
        // once, because only its presence matters.
        new RandomAccessFile(file, "rw").close();
        return file;
    }

    /** Opens the storage row named name from the classify tab. */
    static Activity open(String name) {
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        // Waits for the row, because the classify tab may fill its storage rows after the click.
        Wait.until(5000, () -> Device.texts(main).contains(name));
        Screen.tapRow(main, name);
        return main;
    }

    @Test
    public void sdCardBrowserListsTheCardAndOpensItsFiles() throws Exception {
        File card = Storage.mountSd();
        put(card, "doc.txt");
        File song = put(card, "Music/x.mp3");
        // The file goes to internal storage, so its absence from the card list below shows the
        // browser lists only the card.
        file("internal.txt", 1);
        Activity main = open("外部存储");
        Wait.until(5000, () -> Device.texts(main).contains("doc.txt"));
        assertFalse(Device.texts(main).contains("internal.txt"));
        Screen.tapRow(main, "Music");
        Wait.until(2000, () -> Device.texts(main).contains("x.mp3"));
        assertEquals(Arrays.asList("外部存储", "Music"), crumbs(main));
        Screen.tapRow(main, "x.mp3");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.fromFile(song), open.getData());
        assertEquals("audio/*", open.getType());
        // Back from the Music folder must return to the card root, where doc.txt is listed.
        main.onBackPressed();
        Wait.until(2000, () -> Device.texts(main).contains("doc.txt"));
    }

    @Test
    public void emptyCardAndMissingCardShowTheirTips() throws Exception {
        Storage.mountSd();
        Activity main = open("外部存储");
        Wait.until(2000, () -> Device.texts(main).contains("没有图书或音乐文件"));
        ((BaseFileManagerFragment) ((DeliveryActivity) main).getFragment()).mRefreshListener.onRefresh();
        // Waits 4 s with no condition, because the check is that something does not appear.
        settle(4000);
        // Exactly one tip text must be on screen after the refresh.
        assertEquals(1, Device.texts(main).stream().filter("没有图书或音乐文件"::equals).count());

        Storage.unmountAll();
        ((DeliveryActivity) main).addFragment(new SDFileManagerFragment());
        Wait.until(2000, () -> Device.texts(main).contains("您还没插入SD卡"));
    }
}
