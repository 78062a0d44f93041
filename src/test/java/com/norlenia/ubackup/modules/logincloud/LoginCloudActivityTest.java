/*
 * Covers password login against the rule's cloud server. The first test reaches the login screen
 * as a user does, from the mine tab's login row. It then checks that the stored session id maps to
 * the user on the server, that the nickname is stored, and that the avatar reaches the path stored
 * under the head icon key. The second test types a wrong password and expects the error toast, no
 * session id and the screen still open.
 */
package com.norlenia.ubackup.modules.logincloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.BottomNavigationView;
import android.text.TextUtils;
import android.widget.EditText;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginCloudActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Test
    public void passwordLoginFromTheMineTabStoresTheSessionAndTheAvatar() throws Exception {
        // addUser returns the server's record, and the session check below compares against it.
        CloudServer.User user = cloud.server.addUser("13800138000", "abc123");
        user.nickName = "小明";
        user.avatar = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(user.avatar)) {
            // An 8×8 PNG gives the avatar real image bytes, so a non-zero length at the stored
            // path shows that something was written there.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity main = Device.launch();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bottom_view)).setSelectedItemId(R.id.navigation_mine);
        Wait.until(1000, () -> main.findViewById(R.id.layout_login) != null);
        main.findViewById(R.id.layout_login).performClick();
        // The login row only records an intent, which is started by class name here.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity login = Device.start(next.getComponent().getClassName(), next);

        ((EditText) login.findViewById(R.id.userEdit)).setText("13800138000");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();
        Wait.until(5000, login::isFinishing);

        assertEquals(user, cloud.server.sessionUser(SharedPreferencesHelper.getSharedString("sessionId")));
        assertEquals("小明", SharedPreferencesHelper.getSharedString("pocket_reader_nick_name"));
        File icon = new File(SharedPreferencesHelper.getSharedString("pocket_reader_headicon"));
        // The avatar file is polled rather than checked once, since the login screen may already
        // have finished.
        Wait.until(5000, () -> icon.length() > 0);
        user.avatar.delete();
    }

    @Test
    public void wrongPasswordIsRefused() {
        cloud.server.addUser("13800138000", "abc123");
        Activity login = Device.start(LoginCloudActivity.class.getName(), new Intent());
        ((EditText) login.findViewById(R.id.userEdit)).setText("13800138000");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("abc124");
        login.findViewById(R.id.btnLogin).performClick();
        Wait.until(5000, () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TextUtils.isEmpty(SharedPreferencesHelper.getSharedString("sessionId")));
        assertFalse(login.isFinishing());
    }
}
