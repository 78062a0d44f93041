/*
 * Tests the security questions that guard the local encryption key, with every test logged in and
 * permissions granted by loggedIn. The static helpers are reused by other tests.
 * questionsAfterCreating creates a key on the way to a backup and returns the questions screen.
 * answer fills the three fields and confirms. exists checks a file in the key folder. next
 * consumes the next started intent and returns its class name. The first test saves answers with a
 * key and then skips them. The second restores both files directly and checks that correct answers
 * reveal the key.
 */
package com.norlenia.ubackup.modules.security;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.asepwdset.LoginActivityTest;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Cloud;
import host.CloudRule;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    @Before
    public void loggedIn() {
        Device.grantPermissions();
        Cloud.logIn(cloud.server, "13800138000", "pass123");
    }

    /** The questions that creating the key, on the way to a backup from the Mine tab, leads to. */
    static Activity questionsAfterCreating(String key) {
        Activity login = LoginActivityTest.fromMineTab(R.id.layout_backup);
        // The same key is passed as both key and confirmation, so creation succeeds.
        LoginActivityTest.create(login, key, key);
        // Device.next builds whatever activity the key screen started, here the questions.
        return Device.next(login);
    }

    static boolean exists(String name) {
        return new File(FileUtil.getPwdFilePath(), name).exists();
    }

    static void answer(Activity questions, String a1, String a2, String a3) {
        ((EditText) questions.findViewById(R.id.et_answer_1)).setText(a1);
        ((EditText) questions.findViewById(R.id.et_answer_2)).setText(a2);
        ((EditText) questions.findViewById(R.id.et_answer_3)).setText(a3);
        questions.findViewById(R.id.btn_confirm).performClick();
    }

    static String next(Activity activity) {
        // Consumes the queued intent, so each call sees the activity started after the previous
        // one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void questionsAreSavedWithTheNewKeyOrSkipped() throws Exception {
        Activity questions = questionsAfterCreating("abc123");
        assertTrue(Device.texts(questions).contains("创建密保"));
        answer(questions, "北京", "", "蓝色");
        // One blank answer out of three is refused with a toast and nothing is saved.
        assertEquals("答案不能为空", ShadowToast.getTextOfLatestToast());
        answer(questions, "北京", "王老师", "蓝色");
        assertEquals(BackupDataSelectActivity.class.getName(), next(questions));
        // Answers are stored concatenated in field order with no separator, AES-encrypted. The key
        // is stored in its own file beside them.
        assertEquals("北京王老师蓝色", FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT));
        assertEquals("abc123", FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        // Answering the questions leaves no pass-tip marker.
        assertFalse(exists(BackupConst.PASS_TIP));

        // Both files are removed so that the second key creation starts from no key at all.
        new File(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT).delete();
        new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).delete();
        Activity skipping = questionsAfterCreating("xyz789");
        skipping.findViewById(R.id.passTxt).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tv_clear).performClick();
        assertEquals(BackupDataSelectActivity.class.getName(), next(skipping));
        assertEquals("xyz789", FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));
        // Skipping writes the PASS_TIP marker and no SECURITY_TXT, which is what the key screen
        // checks next.
        assertTrue(exists(BackupConst.PASS_TIP));
        assertFalse(exists(BackupConst.SECURITY_TXT));

        // Without answers, "forgot the key" can only offer to start over.
        Activity login = LoginActivityTest.keyScreen(cloud.server);
        login.findViewById(R.id.tv_login_without_pwd).performClick();
        assertEquals(ForgetSecurityActivity.class.getName(), next(login));
    }

    @Test
    public void forgottenKeyIsShownAfterTheRightAnswers() throws Exception {
        // Writes the key and answers directly, as an earlier key creation would have left them.
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT, "北京王老师蓝色");
        Activity login = LoginActivityTest.keyScreen(cloud.server);
        login.findViewById(R.id.tv_login_without_pwd).performClick();
        Activity questions = Device.next(login);
        assertTrue(questions instanceof ForgetPwdActivity);
        // One wrong answer of the three is enough for a refusal.
        answer(questions, "上海", "王老师", "蓝色");
        assertEquals("回答错误,请再尝试", ShadowToast.getTextOfLatestToast());
        answer(questions, "北京", "王老师", "蓝色");

        Activity retrieve = Device.next(questions);
        assertTrue(retrieve instanceof RetrievePwdActivitiy);
        // The revealed key is the decrypted content of PWD_TXT.
        assertEquals("abc123", ((TextView) retrieve.findViewById(R.id.tv_password)).getText().toString());
        retrieve.findViewById(R.id.btn_confirm).performClick();
        assertEquals(RecoverSourceActivity.class.getName(), next(retrieve));
    }
}
