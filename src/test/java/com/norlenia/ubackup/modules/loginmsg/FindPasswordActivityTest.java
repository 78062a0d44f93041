/*
 * Exercises password recovery against the rule's cloud server. The first test follows the login
 * screen's find-password link through the SMS code and the new password, then logs in with it on
 * the same login screen. The second test asks for a code for a phone the server does not know.
 * Permissions are granted before each test.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.CloudRule;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Before
    public void setUp() {
        Device.grantPermissions();
    }

    @Test
    public void resetPasswordThenLogInWithIt() {
        cloud.server.addUser("13800138000", "old123");
        Activity login = Device.start(LoginCloudActivity.class.getName(), new Intent());
        login.findViewById(R.id.find_password).performClick();
        // The link's intent is started by hand, and the login screen is kept alive for the second
        // half.
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity find = Device.start(next.getComponent().getClassName(), next);

        ((EditText) find.findViewById(R.id.userEdit)).setText("13800138000");
        find.findViewById(R.id.msg_request).performClick();
        EditText code = find.findViewById(R.id.msgEdit);
        // Six characters in the code field means the code was filled in with nothing typed.
        Wait.until(5000, () -> code.length() == 6);
        find.findViewById(R.id.btnNext).performClick();
        // btnLogin turning visible marks the switch to the new-password step.
        Wait.until(5000, () -> find.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE);
        ((EditText) find.findViewById(R.id.passwordEdit)).setText("new456");
        ((EditText) find.findViewById(R.id.confirmPasswordEdit)).setText("new456");
        find.findViewById(R.id.btnLogin).performClick();
        Wait.until(5000, find::isFinishing);
        // The server record holds the new password before the login screen tries it.
        assertEquals("new456", cloud.server.user("13800138000").password);

        ((EditText) login.findViewById(R.id.userEdit)).setText("13800138000");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("new456");
        login.findViewById(R.id.btnLogin).performClick();
        Wait.until(5000, login::isFinishing);
        // sessionUser maps the stored session id back to the server's user, showing that the new
        // password worked.
        assertEquals("13800138000", cloud.server.sessionUser(SharedPreferencesHelper.getSharedString("sessionId")).phone);
    }

    @Test
    public void unknownAccountGetsNoCode() {
        Activity find = Device.start(FindPasswordActivity.class.getName(), new Intent());
        ((EditText) find.findViewById(R.id.userEdit)).setText("13800138000");
        find.findViewById(R.id.msg_request).performClick();
        Wait.until(5000, () -> "账号不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the server has no code recorded for this phone.
        assertNull(cloud.server.code("13800138000", 3));
    }
}
