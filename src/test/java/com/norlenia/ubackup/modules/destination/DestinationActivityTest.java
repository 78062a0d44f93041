/*
 * Sends one U-disk file through the destination chooser twice. The first pass opens "本地", picks
 * the Keep folder and expects a byte-exact copy there. The second pass clicks the "本地" row's
 * checkbox instead and expects the file on the cloud server and no copy in NoteBook. Both passes
 * go through open(), and both wait for the chooser to finish before checking anything.
 */
package com.norlenia.ubackup.modules.destination;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragmentTest;
import com.norlenia.ubackup.singleton.DataManager;
import com.norlenia.ubackup.transferManage.UploadFileManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import host.Cloud;
import host.CloudRule;
import host.Device;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DestinationActivityTest {
    /**
     * Reuses CloudFileManagerFragmentTest's phone number, which logs in and also keys the server's
     * file list.
     */
    static final String PHONE = CloudFileManagerFragmentTest.PHONE;
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Before
    public void setUp() {
        // Empties the upload data held by the UploadFileManager instance before each test, so an
        // earlier queue cannot reach the cloud checks.
        UploadFileManager.getInstance(RuntimeEnvironment.getApplication()).clearUploadData();
    }

    /** The chooser as the U-disk browser starts it for the selected file. */
    private static Activity open(File file) {
        // The file travels through DataManager's delivery list, which is set before the start; the
        // intent carries only the source path "/".
        DataManager.getInstance().setDeliveryFiles(Collections.singletonList(file));
        Activity chooser = Device.start(DestinationActivity.class.getName(), new Intent().putExtra("source_path", "/"));
        // The "云盘" row appearing is taken as the sign that the chooser is ready to be tapped.
        Wait.until(1000, () -> Device.texts(chooser).contains("云盘"));
        return chooser;
    }

    @Test
    public void uDiskFileIsCopiedToTheChosenLocalFolderOrUploadedToTheCloudAndTheScreenCloses() throws Exception {
        Cloud.logIn(cloud.server, PHONE, "abc123");
        File usb = Storage.mountUsb();
        File doc = new File(usb, "doc.txt");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("from the u-disk".getBytes("UTF-8"));
        }
        new File(Storage.internal(), "Books/Keep").mkdirs();

        Activity chooser = open(doc);
        Screen.tapRow(chooser, "本地");
        // Waits until the local list shows Keep, made under Books above, before tapping it.
        Wait.until(1000, () -> Device.texts(chooser).contains("Keep"));
        Screen.tapRow(chooser, "Keep");
        chooser.findViewById(R.id.btn_confirm).performClick();
        Wait.until(5000, chooser::isFinishing);
        File copy = new File(Storage.internal(), "Books/Keep/doc.txt");
        assertEquals("from the u-disk", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        Activity toCloud = open(doc);
        // This pass clicks the row's checkbox rather than opening the row, and the asserts then
        // look for the upload instead of a copy.
        Screen.row(Screen.find(toCloud, "本地")).findViewById(R.id.checkbox).performClick();
        toCloud.findViewById(R.id.btn_confirm).performClick();
        Wait.until(5000, toCloud::isFinishing);
        assertEquals("doc.txt", cloud.server.files(PHONE).get(0).fileName);
        assertEquals(doc.length(), cloud.server.files(PHONE).get(0).blob.length());
        assertEquals(false, new File(Storage.internal(), "NoteBook/doc.txt").exists());
    }
}
