/*
 * Runs GalleryBackupRecover through a backup and a restore of two pictures, one under DCIM/Camera
 * and one under Pictures/Screenshots. It uses the run, bean and data helpers of
 * SMSBackupRecoverTest. A key file holding abc123 is written first. The backup must store each
 * picture as a .bac file that starts with the picture key derived from abc123. The restore is
 * checked only after the gallery library's worker threads are joined, both for file contents and
 * for paths handed to the media scanner.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;

import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.Device;
import host.MediaProvider;
import host.Storage;

import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.bean;
import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.data;
import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryBackupRecoverTest {

    @Test
    public void picturesAreBackedUpAndRestoredThroughThePictureService() throws Exception {
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        byte[] photo = new byte[3000];
        // Filling 3000 bytes with the value 7 makes the kept file's expected length the key's
        // length plus 3000.
        Arrays.fill(photo, (byte) 7);
        File camera = new File(Storage.internal(), "DCIM/Camera/IMG_1.jpg");
        File shot = new File(Storage.internal(), "Pictures/Screenshots/shot.png");
        camera.getParentFile().mkdirs();
        shot.getParentFile().mkdirs();
        Files.write(camera.toPath(), photo);
        Files.write(shot.toPath(), "png".getBytes(StandardCharsets.UTF_8));
        MediaProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        ApplicationBean bean = bean("/MyBackup/gallery");

        // Each picture is kept at its place under the gallery folder, behind the key.
        assertEquals(100, run(BackupConst.ActionType.BACKUP, new GalleryBackupRecover(context, bean)));
        byte[] kept = Files.readAllBytes(new File(data(), "MyBackup/gallery/DCIM/Camera/IMG_1.jpg.bac").toPath());
        String key = SystemUtil.getPicEncryption("abc123");
        // The key is read as ASCII from the front of the kept file. The length check then shows
        // that nothing but the picture's bytes follows it.
        assertEquals(key, new String(kept, 0, key.length(), StandardCharsets.US_ASCII));
        assertEquals(key.length() + photo.length, kept.length);

        camera.delete();
        shot.delete();
        assertEquals(100, run(BackupConst.ActionType.RECOVER, new GalleryBackupRecover(context, bean)));
        // 100 is reported with the last copy; the service's workers then hand the pictures to the scanner
        for (Thread worker : ReflectionHelpers.<Thread[]>getStaticField(com.norlenia.gallerylib.FileUtil.class, "workThread")) {
            worker.join(60000);
        }
        assertArrayEquals(photo, Files.readAllBytes(camera.toPath()));
        assertEquals("png", new String(Files.readAllBytes(shot.toPath()), StandardCharsets.UTF_8));
        // and handed to the media scanner, so the gallery shows them again
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString(),
                ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(camera.getPath(), shot.getPath())));
    }
}
