/*
 * Checks the disk overview list. With only a USB volume mounted, MemoryDiskFragment must list
 * 示例安全盘 and 未检测到设备 and must not list 超级卡. Mounting an SD card while the screen is open must add
 * 超级卡 without reopening it, and tapping that row must browse the card and show its file.
 */
package com.norlenia.ubackup.modules.delivery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.SDFileManagerFragmentTest.put;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MemoryDiskFragmentTest {

    @Test
    public void diskListFollowsMountsAndOpensTheCard() throws Exception {
        Storage.mountUsb();
        DeliveryActivity main = (DeliveryActivity) Device.launch();
        main.replaceFragment(new MemoryDiskFragment());
        // Waits for a row that must appear once the list is built, so the two checks below do not
        // run against an empty screen.
        Wait.until(5000, () -> Device.texts(main).contains("示例安全盘"));
        assertTrue(Device.texts(main).contains("未检测到设备"));
        assertTrue(!Device.texts(main).contains("超级卡"));

        put(Storage.mountSd(), "card.txt");
        // The mount happens after the fragment is shown, so the fragment has to detect it while it
        // is displayed.
        Wait.until(5000, () -> Device.texts(main).contains("超级卡"));
        Screen.tapRow(main, "超级卡");
        Wait.until(5000, () -> Device.texts(main).contains("card.txt"));
    }
}
