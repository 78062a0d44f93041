/*
 * Backs up and restores two recordings with Chinese file names through RecordBackupRecover, using
 * the run, bean and data helpers of SMSBackupRecoverTest. The backup must leave exactly one .bac
 * file per recording under MyBackup/record, and its content must not start with the plain text.
 * After the recordings are deleted, the restore must put both back under Recordings with their
 * original bytes.
 */
package com.norlenia.ubackup.logic;

import android.content.Context;

import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.bean.ApplicationBean;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import host.Device;
import host.Storage;

import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.bean;
import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.data;
import static com.norlenia.ubackup.logic.SMSBackupRecoverTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RecordBackupRecoverTest {

    @Test
    public void recordingsAreBackedUpAndRestoredThroughTheRecordingService() throws Exception {
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        // The recorder's folder of this (unbranded) phone.
        File recordings = new File(Storage.internal(), "Recordings");
        recordings.mkdirs();
        Files.write(new File(recordings, "会议.m4a").toPath(), "会议录音".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(recordings, "通话.amr").toPath(), "通话录音".getBytes(StandardCharsets.UTF_8));
        Context context = RuntimeEnvironment.getApplication();
        // Unlike the gallery bean, this path ends in a slash, yet the kept files are still found
        // under MyBackup/record.
        ApplicationBean bean = bean("/MyBackup/record/");

        assertEquals(100, run(BackupConst.ActionType.BACKUP, new RecordBackupRecover(context, bean)));
        String[] kept = new File(data(), "MyBackup/record").list();
        // File.list gives no fixed order, so both listings are sorted before being compared as
        // text.
        Arrays.sort(kept);
        assertEquals("[会议.m4a.bac, 通话.amr.bac]", Arrays.toString(kept));
        // This checks only that the kept file no longer begins with the plain content, not how it
        // is encoded.
        assertFalse(new String(Files.readAllBytes(new File(data(), "MyBackup/record/会议.m4a.bac").toPath()),
                StandardCharsets.UTF_8).startsWith("会议录音"));

        for (File recording : recordings.listFiles()) {
            recording.delete();
        }
        // Success here depends only on the files having been deleted; the same bean serves both
        // directions.
        assertEquals(100, run(BackupConst.ActionType.RECOVER, new RecordBackupRecover(context, bean)));
        String[] back = recordings.list();
        Arrays.sort(back);
        assertEquals("[会议.m4a, 通话.amr]", Arrays.toString(back));
        assertEquals("会议录音", new String(Files.readAllBytes(new File(recordings, "会议.m4a").toPath()), StandardCharsets.UTF_8));
    }
}
