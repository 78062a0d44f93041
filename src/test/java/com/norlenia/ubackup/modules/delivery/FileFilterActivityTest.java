/*
 * Checks that the filter screen's result narrows the U-disk file list. A USB volume is mounted
 * with three files, the U盘 list is opened, and FileFilterActivity is started on its own. A
 * category and a search text are chosen there and confirmed. The returned intent is then handed
 * straight to the list fragment's onActivityResult, and the list must show only the file that
 * passes both criteria.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norlenia.ubackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static com.norlenia.ubackup.modules.delivery.LocalFileManagerFragmentTest.shown;
import static com.norlenia.ubackup.modules.delivery.SDFileManagerFragmentTest.open;
import static com.norlenia.ubackup.modules.delivery.SDFileManagerFragmentTest.put;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FileFilterActivityTest {

    @Test
    public void filterScreenReturnsItsChoiceToTheUDiskList() throws Exception {
        File usb = Storage.mountUsb();
        put(usb, "cat.jpg");
        put(usb, "cat.txt");
        put(usb, "dog.jpg");
        DeliveryActivity main = (DeliveryActivity) open("U盘");
        Wait.until(5000, () -> Device.texts(main).contains("dog.jpg"));

        // Started directly with an empty intent, so the result is read from its shadow, not
        // delivered to the list.
        Activity filter = Device.start(FileFilterActivity.class.getName(), new Intent());
        Wait.until(2000, () -> Device.texts(filter).contains("图片"));
        Screen.find(filter, "图片").performClick();
        ((EditText) filter.findViewById(R.id.et_search_text)).setText("cat");
        filter.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("cat", result.getStringExtra(FileFilterActivity.SEARCH_TEXT));

        ((UDiskFileManagerFragment) main.getFragment()).onActivityResult(917, Activity.RESULT_OK, result);
        Wait.until(2000, () -> shown(main, "cat.jpg", "cat.txt", "dog.jpg").equals(Arrays.asList("cat.jpg")));
    }
}
