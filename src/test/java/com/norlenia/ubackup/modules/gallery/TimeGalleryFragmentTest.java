/*
 * Checks that the time gallery shows Camera pictures under their days. One picture is dated three
 * days back, one is new, and one lies outside DCIM/Camera. The fragment is placed into the
 * launched DeliveryActivity and both day headings are awaited. The first tile opens a one-picture
 * preview. A long-press followed by transfer() queues that Camera picture and starts the upload
 * service.
 */
package com.norlenia.ubackup.modules.gallery;

import android.app.Activity;
import android.view.View;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.DeliveryActivity;
import com.norlenia.ubackup.transferManage.UploadFileManager;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import host.Device;
import host.Wait;

import static com.norlenia.ubackup.recent.RecentFragmentTest.file;
import static com.norlenia.ubackup.recent.RecentFragmentTest.freshApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TimeGalleryFragmentTest {

    @Test
    public void cameraPicturesByDayPreviewAndGoToTheUpload() throws Exception {
        freshApp();
        // Milliseconds in a day; 3 * day sets older.jpg's stamp 259,200,000 ms back, so it falls
        // on another date than newer.jpg.
        long day = 24L * 60 * 60 * 1000;
        File older = file("DCIM/Camera/older.jpg", 10);
        older.setLastModified(System.currentTimeMillis() - 3 * day);
        File newer = file("DCIM/Camera/newer.jpg", 10);
        file("Pictures/other.jpg", 10);
        DeliveryActivity main = (DeliveryActivity) Device.launch();
        TimeGalleryFragment gallery = new TimeGalleryFragment();
        main.replaceFragment(gallery);
        String today = DateTimeUtil.stampToDate(newer.lastModified()); // from its stamp, should midnight pass meanwhile
        String before = DateTimeUtil.stampToDate(older.lastModified());
        Wait.until(5000, () -> Device.texts(main).containsAll(Arrays.asList(today, before)));

        // The clickable tile is the parent of the first iv_img found in the view tree.
        View tile = (View) main.findViewById(R.id.iv_img).getParent();
        tile.performClick();
        Activity preview = Device.start(GPreviewActivity.class.getName(), shadowOf(main).getNextStartedActivity());
        // The counter 1/1 means the preview was handed a single picture.
        assertTrue(Device.texts(preview).contains("1/1"));

        tile.performLongClick();
        gallery.transfer();
        assertEquals(1, UploadFileManager.getInstance(main).getShouldUploadFiles().size());
        assertEquals("Camera", UploadFileManager.getInstance(main).getShouldUploadFiles().get(0).getParentFile().getName());
        assertEquals("com.norlenia.ubackup.service.UploadManagerService", shadowOf(main).getNextStartedService().getComponent().getClassName());
    }
}
