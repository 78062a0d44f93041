/*
 * Drives the avatar-picking screens under Robolectric against the fake cloud held by the
 * CloudRule, and checks that the chosen picture reaches both the server user's avatar and the
 * local copy. One test picks a built-in picture from the user info screen. The other writes a
 * 64×48 PNG into the camera folder, then walks the gallery, folder list, picture list and crop
 * screens. It feeds each started-for-result screen's result back to its caller, innermost first.
 * Uploads run in started services, so both tests run them with Device.runStartedServices and poll
 * with Wait.until before comparing bytes.
 */
package com.norlenia.ubackup.modules.register;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.logincloud.UserInfoActivity;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.MediaProvider;
import host.Screen;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetHeaderIconActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Test
    public void builtInPictureBecomesTheAvatar() throws Exception {
        CloudServer.User user = Cloud.logIn(cloud.server, "13800138000", "abc123");
        Activity info = Device.start(UserInfoActivity.class.getName(), new Intent());
        info.findViewById(R.id.header_icon_layout).performClick();
        // The click only records the intent. Device.start then builds that activity from the
        // intent's component class name.
        Intent next = shadowOf(info).getNextStartedActivity();
        Activity activity = Device.start(next.getComponent().getClassName(), next);
        activity.findViewById(R.id.ic_header_icon3).performClick();
        activity.findViewById(R.id.btn_done).performClick();
        // The upload is queued as a service; without running started services the avatar never
        // reaches the server.
        Device.runStartedServices();

        // Waits for both the server avatar and the saved icon path, so neither is read before it
        // is set.
        Wait.until(5000, () -> user.avatar != null && !SharedPreferencesHelper.getSharedString("pocket_reader_headicon", "").isEmpty());
        File icon = new File(SharedPreferencesHelper.getSharedString("pocket_reader_headicon"));
        // The file the preference points at must match, byte for byte, what the server received.
        assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(user.avatar.toPath()));
        Activity shown = Device.start(UserInfoActivity.class.getName(), new Intent());
        // A freshly started info screen must draw the avatar as the header icon's background.
        assertNotNull(shown.findViewById(R.id.header_icon).getBackground());
    }

    /** Ends the callee and hands its result to the caller, as the system does. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity callee) {
        // Only a finished callee has a result to deliver. Receiving is keyed by the intent that
        // started it, as the system would do.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    @Test
    public void galleryPictureIsCroppedIntoTheAvatar() throws Exception {
        // Permissions are granted before any screen that reads the picture folders is started.
        Device.grantPermissions();
        CloudServer.User user = Cloud.logIn(cloud.server, "13800138000", "abc123");
        File picture = new File(Storage.internal(), "DCIM/Camera/p1.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picture is 64×48 and not square, so the square check at the end shows the crop
            // changed its shape.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaProvider.install();
        Activity header = Device.start(SetHeaderIconActivity.class.getName(), new Intent());
        header.findViewById(R.id.local_gallery).performClick();
        ShadowActivity.IntentForResult toHeaderIcon = shadowOf(header).getNextStartedActivityForResult();
        Activity headerIcon = Device.start(toHeaderIcon.intent.getComponent().getClassName(), toHeaderIcon.intent);
        // The folder list fills asynchronously, so the test waits for the "Camera" row before
        // tapping it.
        Wait.until(5000, () -> Device.texts(headerIcon).contains("Camera"));
        Screen.tapRow(headerIcon, "Camera");
        ShadowActivity.IntentForResult toList = shadowOf(headerIcon).getNextStartedActivityForResult();
        Activity list = Device.start(toList.intent.getComponent().getClassName(), toList.intent);
        RecyclerView pictures = list.findViewById(R.id.recycler_view);
        // The holder for position 0 stays null until the RecyclerView has laid out its first item.
        Wait.until(5000, () -> pictures.findViewHolderForAdapterPosition(0) != null);
        pictures.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_img).performClick();
        ShadowActivity.IntentForResult toCrop = shadowOf(list).getNextStartedActivityForResult();
        Activity crop = Device.start(toCrop.intent.getComponent().getClassName(), toCrop.intent);
        Screen.find(crop, "确定").performClick();

        // Results go back innermost first (crop to list, list to folders, folders to header), the
        // reverse of the order in which the screens were started.
        returnResult(list, toCrop, crop);
        returnResult(headerIcon, toList, list);
        returnResult(header, toHeaderIcon, headerIcon);
        Device.runStartedServices();
        Wait.until(5000, () -> user.avatar != null);
        // The local avatar file is named after the logged-in phone number and lives in the app's
        // cache folder on internal storage.
        File icon = new File(Storage.internal(), "Android/data/com.norlenia.ubackup/cache/header_icon_13800138000.png");
        assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(user.avatar.toPath()));
        Bitmap avatar = BitmapFactory.decodeFile(user.avatar.getPath());
        // From a 64×48 source, equal width and height prove the crop produced a square.
        assertEquals(avatar.getWidth(), avatar.getHeight());
    }
}
