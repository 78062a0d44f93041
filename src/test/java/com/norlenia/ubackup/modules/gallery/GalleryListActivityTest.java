/*
 * Walks from the classify tab through "图片" into the Camera album grid. It checks that only
 * Camera's two pictures are listed and that tapping the second opens the preview at "2/2". It then
 * checks that a long-press plus "上传" queues one Camera picture and uploads it. Activities started
 * by another are launched by hand from the recorded intent. The server is stopped in finally even
 * when a wait fails.
 */
package com.norlenia.ubackup.modules.gallery;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import host.Cloud;
import host.CloudServer;
import host.Device;
import host.Screen;
import host.Wait;

import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static com.norlenia.ubackup.recent.RecentFragmentTest.freshApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class GalleryListActivityTest {

    @Test
    public void albumsOpenTheirGridPreviewAndUploadTheSelection() throws Exception {
        freshApp();
        CloudServer server = Cloud.start();
        try {
            Cloud.logIn(server, "13800138000", "abc123");
            // file() returns the created file; its parent is the Camera folder that the queued
            // upload must come from.
            File camera = file("DCIM/Camera/one.jpg", 10).getParentFile();
            file("DCIM/Camera/two.jpg", 20);
            // A picture in another folder, so the album list has to show both Camera and
            // Screenshots.
            file("Pictures/Screenshots/shot.png", 10);
            Activity main = Device.launch();
            main.findViewById(R.id.navigation_classify).performClick();
            Wait.until(5000, () -> Device.texts(main).contains("图片"));
            main.findViewById(R.id.image_type).performClick();
            Wait.until(5000, () -> Device.texts(main).contains("Camera") && Device.texts(main).contains("Screenshots"));
            Screen.tapRow(main, "Camera");
            // Robolectric only records the intent that the album row sends, so it is taken from
            // the main activity and started here.
            Activity grid = Device.start(GalleryListActivity.class.getName(), shadowOf(main).getNextStartedActivity());
            RecyclerView pictures = grid.findViewById(R.id.recycler_view);
            // Two children, one.jpg and two.jpg; shot.png belongs to the other album.
            Wait.until(5000, () -> pictures.getChildCount() == 2);
            assertTrue(Device.texts(grid).contains("Camera"));

            pictures.getChildAt(1).findViewById(R.id.iv_img).performClick();
            Activity preview = Device.start(GPreviewActivity.class.getName(), shadowOf(grid).getNextStartedActivity());
            assertTrue(Device.texts(preview).contains("2/2"));

            pictures.getChildAt(0).findViewById(R.id.iv_img).performLongClick();
            Screen.find(grid, "上传").performClick();
            List<File> chosen = UploadFileManager.getInstance(grid).getShouldUploadFiles();
            assertEquals(1, chosen.size());
            assertEquals(camera, chosen.get(0).getParentFile());
            // The server is only expected to hold the file after the started services have been
            // run.
            Device.runStartedServices();
            Wait.until(10000, () -> server.files("13800138000").size() == 1);
            assertEquals(chosen.get(0).getName(), server.files("13800138000").get(0).fileName);
            assertEquals(chosen.get(0).length(), server.files("13800138000").get(0).blob.length());
            // The toast with counts 1 and 0 is awaited separately, after the server already holds
            // the file.
            Wait.until(5000, () -> "上传成功1个，失败0个".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }
}
