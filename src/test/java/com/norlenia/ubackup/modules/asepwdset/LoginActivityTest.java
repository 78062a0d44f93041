/*
 * Checks the key screen that the Mine tab opens before a backup or a restore, with a fake cloud
 * and a phone number logged in before each test. Its static helpers are reused elsewhere.
 * fromMineTab opens a Mine tab item from the launched home screen, keyScreen reaches key entry by
 * way of a zipped backup put in the cloud, and create and enter type into the screen's two modes
 * and press its button. The tests cover creating a key, checking an entered key against the stored
 * one, and going on without a key after a countdown dialog.
 */
package com.norlenia.ubackup.modules.asepwdset;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.activity.RecoverDataSelectActivity;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.modules.backup.BackupDataSelectActivity;
import com.norlenia.ubackup.modules.recover.RecoverSourceActivity;
import com.norlenia.ubackup.modules.security.ForgetPwdActivity;
import com.norlenia.ubackup.util.FileUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public CloudRule cloud = new CloudRule();

    @Before
    public void loggedIn() {
        Device.grantPermissions();
        Cloud.logIn(cloud.server, "13800138000", "pass123");
    }

    /** The screen that the Mine tab's item (备份 or 恢复) opens for the user logged in. */
    public static Activity fromMineTab(int item) {
        Activity home = Device.launch();
        home.findViewById(R.id.navigation_mine).performClick();
        // The looper is idled between the two clicks, so the tab switch is processed before the
        // item inside it is clicked.
        ShadowLooper.idleMainLooper();
        home.findViewById(item).performClick();
        return Device.next(home);
    }

    /** The key screen that asks for the stored key: a backup in the cloud, downloaded to recover it. */
    public static Activity keyScreen(CloudServer server) throws Exception {
        backupInCloud(server);
        Activity source = fromMineTab(R.id.layout_recovery);
        // Confirming the source downloads the backup from the cloud before the key screen starts,
        // so this waits up to 15000 for a started activity instead of idling once.
        source.findViewById(R.id.btn_confirm).performClick();
        Wait.until(15000, () -> shadowOf(source).peekNextStartedActivity() != null);
        return Device.next(source);
    }

    /** A backup set of 13800138000 in the cloud, as its zip; returns the zip. */
    public static File backupInCloud(CloudServer server) throws Exception {
        // The zip holds a single MyBackup/config.json entry containing an empty JSON object.
        File zip = File.createTempFile("backup", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("MyBackup/config.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        server.putFile("13800138000", zip, 0, 1);
        return zip;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields of the create mode, presses the button, and idles the main looper so any
     * tip or started activity is in place before the caller checks.
     */
    public static void create(Activity login, String password, String confirm) {
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((EditText) login.findViewById(R.id.et_confirm_password)).setText(confirm);
        login.findViewById(R.id.btn_login).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createdKeyMustBeTypedTwiceAndFollowThePasswordRule() {
        Activity login = fromMineTab(R.id.layout_backup);
        assertEquals("创建加密密钥", text(login, R.id.tv_title));
        create(login, "", "");
        assertEquals("请输入密码", text(login, R.id.tv_pwd_tip));
        create(login, "abc123", "abc124");
        assertEquals("两次输入不一致", text(login, R.id.tv_confirm_pwd_tip));
        // Neither a three-letter key nor a six-character key with a symbol opens a screen or
        // writes the key file, as the two checks below show.
        create(login, "abc", "abc");
        create(login, "abc12!", "abc12!");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).exists());

        create(login, "abc123", "abc123");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetPwdActivity.class.getName(), next.getComponent().getClassName());
        // The typed key travels to the questions screen as the password extra.
        assertEquals("abc123", next.getStringExtra("password"));
    }

    /**
     * Types into the entry mode's single field, presses the button, and returns the next started
     * activity, or null if none started.
     */
    static Intent enter(Activity login, String key) {
        ((EditText) login.findViewById(R.id.et_input_password)).setText(key);
        login.findViewById(R.id.btn_login).performClick();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void enteredKeyIsCheckedAgainstTheStoredOne() throws Exception {
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        Activity login = keyScreen(cloud.server);
        assertEquals("输入加密密钥", text(login, R.id.tv_title));
        // A wrong key starts nothing and shows the wrong-password tip.
        assertNull(enter(login, "abc124"));
        assertEquals("密码错误!", text(login, R.id.tv_input_pwd_tip));

        // A key without answers (nor the skip mark) first asks for them, keeping the key.
        Intent questions = enter(login, "abc123");
        assertEquals(ForgetPwdActivity.class.getName(), questions.getComponent().getClassName());
        assertEquals("abc123", questions.getStringExtra("password"));

        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.SECURITY_TXT, "北京王老师蓝色");
        // Once an answers file sits beside the key, a fresh key screen sends the same key straight
        // to choosing what to recover.
        assertEquals(RecoverDataSelectActivity.class.getName(), enter(keyScreen(cloud.server), "abc123").getComponent().getClassName());
    }

    @Test
    public void backupWithoutKeyAfterConfirmingTheCountdown() {
        Activity login = fromMineTab(R.id.layout_backup);
        login.findViewById(R.id.tv_login_without_pwd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView confirm = dialog.findViewById(R.id.tv_clear);
        // Four seconds on the main looper let the countdown run out before the button's text is
        // checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();
        assertEquals(BackupDataSelectActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Going on without a key still writes a key file, holding 000000.
        assertEquals("000000", FileUtil.getContentByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT));

        // Chosen on the way to recovering, it goes on to the recover source.
        new File(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT).delete();
        Activity recovering = fromMineTab(R.id.layout_recovery);
        recovering.findViewById(R.id.tv_login_without_pwd).performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_clear).performClick();
        assertEquals(RecoverSourceActivity.class.getName(), shadowOf(recovering).getNextStartedActivity().getComponent().getClassName());
    }
}
