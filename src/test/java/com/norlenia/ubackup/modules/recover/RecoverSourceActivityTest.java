/*
 * Checks the recover source screen's cloud choice. The first test confirms with an empty cloud and
 * expects a toast with the screen kept. It then expires the sessions and expects the login screen
 * to be started and user_id reset to "0". The second test has a backup in the cloud and cancels
 * the download dialog as soon as it shows. It lets the zip arrive and the time before the unzip
 * pass, then expects no next activity and the screen still open. Each test starts its own server
 * and stops it at its end.
 */
package com.norlenia.ubackup.modules.recover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.asepwdset.LoginActivityTest;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.DeviceUtils;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import host.Cloud;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverSourceActivityTest {

    @Test
    public void cloudWithoutBackupOrWithAnExpiredSession() {
        Device.grantPermissions();
        CloudServer server = Cloud.start();
        Cloud.logIn(server, "13800138000", "pass123");
        Activity source = Device.start(RecoverSourceActivity.class.getName(), new Intent());

        // Nothing backed up yet: a toast, and the screen stays.
        source.findViewById(R.id.btn_confirm).performClick();
        // Any toast ends the wait; its exact text is checked next.
        Wait.until(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("云盘无数据，请备份后再恢复！", ShadowToast.getTextOfLatestToast());
        assertFalse(source.isFinishing());

        // The session has expired: log in again.
        server.expireSessions();
        source.findViewById(R.id.btn_confirm).performClick();
        // peek leaves the intent in place, so the get below can still read its class.
        Wait.until(5000, () -> shadowOf(source).peekNextStartedActivity() != null);
        assertEquals(LoginCloudActivity.class.getName(), shadowOf(source).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SharedPreferencesHelper.getSharedString("user_id"));
        server.stop();
    }

    @Test
    public void cancelOnTheDownloadDialogStaysOnTheScreen() throws Exception {
        Device.grantPermissions();
        CloudServer server = Cloud.start();
        Cloud.logIn(server, "13800138000", "pass123");
        File zip = LoginActivityTest.backupInCloud(server);
        Activity source = Device.start(RecoverSourceActivity.class.getName(), new Intent());

        // Cancel while the backup downloads (the dialog shows, its end is not handled yet): once it
        // is in and the 2 s before the unzip have passed, the screen is still there.
        source.findViewById(R.id.btn_confirm).performClick();
        // The main looper is stepped one task at a time so that the wait stops as soon as the
        // dialog shows, before later tasks run.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Wait.forWork(() -> {
            if (!main.isIdle()) {
                main.runOneTask();
            }
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The download goes to the app's backup folder on the suggested storage; a length equal to
        // the server's zip means it is complete.
        File saved = new File(DeviceUtils.getSuggestStoragePath(source), "Android/data/com.norlenia.ubackup/backup/backup.zip");
        Wait.until(5000, () -> saved.length() == zip.length());
        // Three seconds of main-looper time covers the 2 s before the unzip mentioned above.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(source).peekNextStartedActivity());
        assertFalse(source.isFinishing());
        server.stop();
    }
}
