/*
 * Checks the last resort when the security answers are forgotten. Confirming the reset wipes the
 * local backup folder and both key files. Once the results are handed back, the key screen offers
 * to create a new key. Screens are started from intents only peeked from their caller, so
 * returnResult can later take the same intent with getNextStartedActivityForResult and deliver the
 * finished screen's result.
 */
package com.norlenia.ubackup.modules.security;

import android.app.Activity;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.asepwdset.LoginActivityTest;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import host.Cloud;
import host.CloudRule;
import host.Device;
import host.Storage;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetSecurityActivityTest {
    @Rule
    public CloudRule cloud = new CloudRule();

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        // Takes the for-result intent that the earlier peek left queued.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void forgottenAnswersWipeTheBackupsAndTheKeyScreenStartsOver() throws Exception {
        Device.grantPermissions();
        Cloud.logIn(cloud.server, "13800138000", "pass123");
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT, "北京王老师蓝色");
        // A backup folder holding one config file gives the reset something to delete.
        File backups = new File(Storage.internal(), "Android/data/com.norlenia.ubackup/backup/data/MyBackup");
        backups.mkdirs();
        FileUtil.writeString(backups.getPath(), "config.json", "{}");

        Activity login = LoginActivityTest.keyScreen(cloud.server);
        login.findViewById(R.id.tv_login_without_pwd).performClick();
        // A peek leaves the intent queued, which returnResult relies on later.
        Activity questions = Device.start(ForgetPwdActivity.class.getName(), shadowOf(login).peekNextStartedActivityForResult().intent);
        questions.findViewById(R.id.tv_forget_question).performClick();
        Activity forgot = Device.start(ForgetSecurityActivity.class.getName(), shadowOf(questions).peekNextStartedActivityForResult().intent);
        forgot.findViewById(R.id.btn_confirm).performClick();
        TextView confirm = ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear);
        assertEquals("将清除所有本地备份数据和加密密钥，确定重设吗？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip)).getText().toString());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        confirm.performClick();
        // The wipe completes asynchronously, so the test waits for the screen to finish before
        // checking files.
        Wait.until(5000, forgot::isFinishing);

        // The whole backup folder is gone, not only its contents, and both encrypted key files are
        // gone too.
        assertFalse(backups.exists());
        assertFalse(new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).exists());
        assertFalse(new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT).exists());
        returnResult(questions, forgot);
        // Receiving the reset result makes the questions screen finish as well, passing the reset
        // one level further back.
        assertTrue(questions.isFinishing());
        returnResult(login, questions);
        // With no key left, the key screen now shows its create-key title.
        assertEquals("创建加密密钥", ((TextView) login.findViewById(R.id.tv_title)).getText().toString());
    }
}
