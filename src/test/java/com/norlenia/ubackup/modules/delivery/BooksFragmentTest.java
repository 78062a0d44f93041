/*
 * Checks the Books category: book files scanned from internal storage and a mounted SD card are
 * listed by name, one opens with a tap, and a deleted one leaves the list. Of five candidate
 * files, in different folders and of different sizes, exactly three are expected, in the order
 * big.mobi, novel.epub, small.txt.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shown;
import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shownView;
import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BooksFragmentTest {

    @Test
    public void booksTabListsTheScannedBooksOpensAndDeletesThem() throws Exception {
        File small = file("Books/small.txt", 1);
        file("Documents/novel.epub", 100);
        file("Documents/tiny.txt", 10);
        file("Music/lyrics.txt", 100);
        File card = Storage.mountSd();
        // setLength makes big.mobi 102400 bytes (100 × 1024) without writing content.
        try (RandomAccessFile big = new RandomAccessFile(new File(card, "big.mobi"), "rw")) {
            big.setLength(100 * 1024);
        }
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("书籍"));
        main.findViewById(R.id.book_type).performClick();
        // Started services are run by hand so the scan that fills the list takes place.
        Device.runStartedServices();
        String[] all = {"small.txt", "novel.epub", "tiny.txt", "lyrics.txt", "big.mobi"};
        // shown(main, all) gives those of the names that are on screen; the wait ends once three
        // of them are.
        Wait.until(5000, () -> shown(main, all).size() == 3);
        assertEquals(Arrays.asList("big.mobi", "novel.epub", "small.txt"), shown(main, all));

        Screen.tapRow(main, "novel.epub");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The .epub file opens as text/plain.
        assertEquals("text/plain", open.getType());

        Screen.pressRow(main, "small.txt");
        shownView(main, R.id.menu_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        assertFalse(small.exists());
        // After the delete, the list must drop small.txt and keep the other two in order.
        Wait.until(5000, () -> shown(main, all).equals(Arrays.asList("big.mobi", "novel.epub")));
    }
}
