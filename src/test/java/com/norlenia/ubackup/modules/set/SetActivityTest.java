/*
 * Tests the settings screen's update check and logout against the fake cloud. setUp grants
 * permissions and writes a temporary zip file with one 64 KiB classes.dex entry. The server serves
 * that file as the app; tearDown deletes it. A server version above the installed 1.0.0 leads to a
 * download and an installer intent. An equal version only shows the newest-version toast. Logout
 * clears the stored session.
 */
package com.norlenia.ubackup.modules.set;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Cloud;
import host.CloudRule;
import host.Device;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();
    private File apk;

    @Before
    public void setUp() throws Exception {
        // as granted at the app's first start (Device.launch), before the settings screen is reached
        Device.grantPermissions();
        // A new temporary file per test, removed in tearDown.
        apk = File.createTempFile("ubackup-", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // 64 KiB of content gives the download enough bytes for the byte-for-byte comparison
            // to mean something.
            zip.write(new byte[64 * 1024]);
        }
    }

    @After
    public void tearDown() {
        apk.delete();
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        cloud.server.setApp("1.0.1", apk);
        Activity activity = Device.start(SetActivity.class.getName(), new Intent());
        // The installed version shows as 1.0.0, so the server's 1.0.1 counts as newer.
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.versionNameTv)).getText().toString());
        activity.findViewById(R.id.updateApkLayout).performClick();
        // The version check waits for the server, so the update dialog appears only later.
        Wait.until(5000, () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();

        // The installer is looked for on the application's shadow, and the longer timeout covers
        // the download.
        Wait.until(10000, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer through the app's FileProvider authority, not as a
        // raw file path.
        assertEquals("com.norlenia.ubackup.fileprovider", install.getData().getAuthority());
        // The download is saved as UBackup.apk on internal storage and must equal the served
        // bytes.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(Storage.internal(), "UBackup.apk").toPath()));
    }

    @Test
    public void sameVersionIsTheNewestAndLogoutEndsTheSession() {
        cloud.server.setApp("1.0.0", apk);
        Cloud.logIn(cloud.server, "13800138000", "abc123");
        Activity activity = Device.start(SetActivity.class.getName(), new Intent());
        activity.findViewById(R.id.updateApkLayout).performClick();
        Wait.until(5000, () -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // The logout row is visible for the logged-in user.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoutLayout).getVisibility());
        activity.findViewById(R.id.logoutLayout).performClick();
        assertTrue(activity.isFinishing());
        // Logout empties the session id.
        assertEquals("", SharedPreferencesHelper.getSharedString("sessionId"));
        // It also stores false for the upload switch; the default of true passed here would
        // otherwise make this check fail.
        assertFalse(SharedPreferencesHelper.getSharedBoolean("upload_backup_switch", true));
    }
}
