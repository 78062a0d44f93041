/*
 * Checks the classify tab. Before any mount it shows one capacity line for internal storage; SD
 * and USB rows appear and disappear with mount and unmount, with a toast for each; and each of the
 * four category tiles opens a screen titled after it, which back leaves.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Device;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ClassifyManagerFragmentTest {
    /**
     * Matches a whole capacity line such as "已使用1.5GB / 32GB"; the unit prefix is optional, so
     * "512B" also matches.
     */
    private static final String CAPACITY = "已使用[\\d.]+[KMG]?B / [\\d.]+[KMG]?B";

    @Test
    public void classifyTabShowsTilesAndStorageRowsThatFollowMountAndUnmount() {
        Activity main = Device.launch();
        main.findViewById(R.id.navigation_classify).performClick();
        Wait.until(5000, () -> Device.texts(main).contains("内部存储"));
        List<String> texts = Device.texts(main);
        // One capacity line means only internal storage is listed before any mount.
        assertEquals(1, capacities(texts));
        assertFalse(texts.contains("U盘"));

        Storage.mountSd();
        Storage.mountUsb();
        Wait.until(5000, () -> Device.texts(main).contains("U盘") && Device.texts(main).contains("外部存储"));
        assertEquals("插入U盘", ShadowToast.getTextOfLatestToast());
        // Three capacity lines: internal, SD and USB.
        assertEquals(3, capacities(Device.texts(main)));
        Storage.unmountAll();
        Wait.until(5000, () -> !Device.texts(main).contains("U盘") && !Device.texts(main).contains("外部存储"));
        assertEquals("拔出U盘", ShadowToast.getTextOfLatestToast());

        int[] tiles = {R.id.book_type, R.id.image_type, R.id.music_type, R.id.note_type};
        String[] titles = {"书籍", "图片", "音乐", "笔记"};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            String title = titles[i];
            // The tile's screen shows its title, and no text in it equals "存储".
            Wait.until(2000, () -> Device.texts(main).contains(title) && !Device.texts(main).contains("存储"));
            main.onBackPressed();
            Wait.until(5000, () -> Device.texts(main).contains("内部存储"));
        }
    }

    /**
     * String.matches needs the whole text to match, so a capacity line inside longer text is not
     * counted.
     */
    private static int capacities(List<String> texts) {
        int count = 0;
        for (String text : texts) {
            count += text.matches(CAPACITY) ? 1 : 0;
        }
        return count;
    }
}
