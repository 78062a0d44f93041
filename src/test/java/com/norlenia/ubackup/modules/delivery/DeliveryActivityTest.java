/*
 * Drives the in-app update flow end to end on Robolectric. setUp builds a small zip-format APK and
 * has the cloud rule's server offer it as version 1.0.1. Each test first uses apkSignedBy to set
 * the signature of the installed app and of the archive at the download path, then launches the
 * app and accepts the update offer. A matching signer must end in an install intent and a
 * byte-identical download. A different signer must end with the download deleted and nothing
 * started.
 */
package com.norlenia.ubackup.modules.delivery;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.TextView;

import com.norlenia.ubackup.R;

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

import host.CloudRule;
import host.Device;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeliveryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path where the app is expected to save the update. apkSignedBy registers parser info for
     * this path, and the tests read it or check that it is gone.
     */
    private final File download = new File(Storage.internal(), "UBackup.apk");
    @Rule
    public final CloudRule cloud = new CloudRule();
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Builds a minimal zip-format APK: a single classes.dex entry holding 64 KiB of zero
        // bytes. That gives the download real content to compare byte for byte.
        apk = File.createTempFile("ubackup-", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[64 * 1024]);
        }
        // The server offers this file as version 1.0.1. The app has to treat that version as an
        // update, or the offer dialog the tests wait for never appears.
        cloud.server.setApp("1.0.1", apk);
    }

    @After
    public void tearDown() {
        apk.delete();
    }

    /** What the package parser reads from the downloaded APK: this app, signed by signer (the installed app by "3082"). */
    private void apkSignedBy(String signer) {
        PackageManager pm = app.getPackageManager();
        // Sets both sides of the signature check on the shadow package manager. The installed app
        // always reports "3082", and the archive at the download path reports signer, so "3082"
        // gives a match and any other value gives a mismatch.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("3082")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signer)};
        // Keyed by download.getPath(), so the archive info only applies if the app saves the
        // update exactly there.
        shadowOf(pm).setPackageArchiveInfo(download.getPath(), archive);
    }

    /** Starts the app, waits for the update offer and accepts it; returns the progress dialog. */
    private Dialog acceptUpdateOnStart() {
        Device.launch();
        // The offer is recognised by its tv_sure button, because other dialogs may already be
        // showing at launch.
        Wait.until(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.new_version), ((TextView) offer.findViewById(R.id.tv_warning)).getText().toString());
        offer.findViewById(R.id.tv_sure).performClick();
        // Clicking confirm replaces the offer with a new latest dialog. The second test expects
        // that dialog to be a ProgressDialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsOfferedOnStartDownloadedAndInstalled() throws Exception {
        apkSignedBy("3082");
        acceptUpdateOnStart();
        // The download runs off the main thread, so this polls for up to 10 s until some activity
        // start is recorded.
        Wait.until(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.norlenia.ubackup.fileprovider", install.getData().getAuthority());
        // The saved file must equal the served APK byte for byte, which shows the app stores the
        // whole payload.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(download.toPath()));
    }

    @Test
    public void updateSignedByAnotherIsDeletedNotInstalled() {
        apkSignedBy("3083");
        Dialog progress = acceptUpdateOnStart();
        assertTrue(progress instanceof ProgressDialog);
        Wait.until(10000, () -> !progress.isShowing());
        // Ruling out the network-error toast ties the steps below to the signature mismatch, not
        // to a failed download.
        assertNotEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A rejected update must be removed from storage and must never reach the installer.
        assertFalse(download.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
