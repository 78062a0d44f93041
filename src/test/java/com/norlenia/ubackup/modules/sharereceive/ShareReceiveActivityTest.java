/*
 * Tests the screen that receives content shared into the app. It covers a single file sent as a
 * file URI, several gallery pictures sent as MediaProvider URIs, a quota too small for one
 * picture, and shared text saved as a note. It also covers text without a subject, which is
 * refused, and an image sent to view, which opens in the preview. Each upload test logs in with
 * CloudFileManagerFragmentTest.PHONE and reads back that account's server file list.
 * UploadManagerServiceTest.file creates files whose size argument is in bytes, as the 2000-byte
 * check shows.
 */
package com.norlenia.ubackup.modules.sharereceive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.delivery.CloudFileManagerFragmentTest;
import com.norlenia.ubackup.service.UploadManagerServiceTest;
import com.norlenia.ubackup.util.FileUtil;
import com.previewlibrary.GPreviewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.MediaProvider;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiveActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Test
    public void fileSharedToTheAppIsUploadedToTheCloud() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        File photo = UploadManagerServiceTest.file("Pictures/photo.jpg", 2000);
        // Carries the file as an EXTRA_STREAM URI on a single-item send.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Activity activity = Device.start(ShareReceiveActivity.class.getName(), share);
        activity.findViewById(R.id.btn_confirm).performClick();
        // The screen finishes once the upload is done, which marks when the server list can be
        // read.
        Wait.until(5000, activity::isFinishing);
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        CloudServer.CloudFile file = cloud.server.files(CloudFileManagerFragmentTest.PHONE).get(0);
        assertEquals("photo.jpg", file.fileName);
        // A blob of exactly the source length shows the whole file was uploaded.
        assertEquals(2000, file.blob.length());
    }

    @Test
    public void severalPicturesSharedFromTheGalleryAreAllUploaded() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        File one = UploadManagerServiceTest.file("DCIM/Camera/one.jpg", 1000);
        File two = UploadManagerServiceTest.file("DCIM/Camera/two.jpg", 2000);
        Activity activity = shareFromGallery(one, two);
        // The test waits for both the two server files and the screen closing, with a longer
        // timeout for two uploads.
        Wait.until(10000, () -> cloud.server.files(CloudFileManagerFragmentTest.PHONE).size() == 2 && activity.isFinishing());
    }

    /** Shares the pictures from the gallery, as several, and confirms. */
    static Activity shareFromGallery(File... pictures) {
        // Gallery shares carry content URIs, so the provider is installed and each picture is
        // mapped to its URI.
        MediaProvider.install();
        ArrayList<Uri> uris = new ArrayList<>();
        for (File picture : pictures) {
            uris.add(MediaProvider.uriOf(picture));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Activity activity = Device.start(ShareReceiveActivity.class.getName(), share);
        activity.findViewById(R.id.btn_confirm).performClick();
        return activity;
    }

    @Test
    public void aPictureTheCloudHasNoRoomForIsReportedAsNotShared() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        // With 2000 as the quota, the 1000-byte picture fits and the 3000-byte picture does not.
        cloud.server.setQuota(2000);
        File one = UploadManagerServiceTest.file("DCIM/Camera/one.jpg", 1000);
        shareFromGallery(one, UploadManagerServiceTest.file("DCIM/Camera/two.jpg", 3000));
        // One toast appears per picture, so the test waits for both before counting.
        Wait.until(10000, () -> ShadowToast.shownToastCount() == 2);
        assertEquals(1, cloud.server.files(CloudFileManagerFragmentTest.PHONE).size());
        // The failure toast is looked for among all shown toasts, not just the latest.
        assertTrue(ShadowToast.showedToast("分享失败！"));
    }

    @Test
    public void sharedTextIsSavedAsANoteAndUploaded() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "读后感").putExtra(Intent.EXTRA_TEXT, "第一章很好看。");
        Activity activity = Device.start(ShareReceiveActivity.class.getName(), share);
        // The note is written as soon as the screen starts, before confirm: the subject becomes
        // the .txt file name in the notebook folder.
        File note = new File(FileUtil.getNoteBookFolder(), "读后感.txt");
        assertEquals("第一章很好看。", FileUtil.readString(note.getPath()));
        activity.findViewById(R.id.btn_confirm).performClick();
        Wait.until(10000, () -> cloud.server.files(CloudFileManagerFragmentTest.PHONE).size() == 1);
        assertEquals("读后感.txt", cloud.server.files(CloudFileManagerFragmentTest.PHONE).get(0).fileName);
    }

    @Test
    public void sharedTextWithoutASubjectIsRefusedWithoutACrash() throws Exception {
        Cloud.logIn(cloud.server, CloudFileManagerFragmentTest.PHONE, "abc123");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "第一章很好看。");
        Activity activity = Device.start(ShareReceiveActivity.class.getName(), share);
        activity.findViewById(R.id.btn_confirm).performClick();
        // Without a subject the screen finishes at once with a failure toast and uploads nothing.
        assertTrue(activity.isFinishing());
        assertEquals("分享失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.server.files(CloudFileManagerFragmentTest.PHONE).isEmpty());
    }

    @Test
    public void imageToViewOpensInThePreview() throws Exception {
        File photo = UploadManagerServiceTest.file("Download/photo.jpg", 1000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg");
        Activity activity = Device.start(ShareReceiveActivity.class.getName(), view);
        // A view intent is not handled here. The screen finishes and starts the preview, whose
        // "1/1" shows a single image.
        assertTrue(activity.isFinishing());
        Activity preview = Device.start(GPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity());
        assertTrue(Device.texts(preview).contains("1/1"));
    }
}
