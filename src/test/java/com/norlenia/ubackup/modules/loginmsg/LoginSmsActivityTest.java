/*
 * Logs in by SMS code. After the code is requested, the test waits for a six-character code to
 * appear in the password field by itself and compares it with the one the server recorded. It then
 * logs in and checks the stored session and the masked nickname.
 */
package com.norlenia.ubackup.modules.loginmsg;

import android.content.Intent;
import android.widget.EditText;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.CloudRule;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginSmsActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Before
    public void setUp() {
        Device.grantPermissions();
    }

    @Test
    public void codeFromTheSmsIsFilledInAndLogsIn() {
        cloud.server.addUser("13800138000", "abc123");
        LoginSmsActivity activity = (LoginSmsActivity) Device.start(LoginSmsActivity.class.getName(), new Intent());
        ((EditText) activity.findViewById(R.id.userEdit)).setText("13800138000");
        activity.findViewById(R.id.msg_request).performClick();
        EditText code = activity.findViewById(R.id.passwordEdit);
        Wait.until(5000, () -> code.length() == 6);
        // The field must hold exactly the code the server issued for this phone.
        assertEquals(cloud.server.code("13800138000", 2), code.getText().toString());

        activity.findViewById(R.id.btnLogin).performClick();
        Wait.until(5000, activity::isFinishing);
        assertEquals("13800138000", cloud.server.sessionUser(SharedPreferencesHelper.getSharedString("sessionId")).phone);
        // addUser was given no nickname, and the stored nickname is then the masked phone.
        assertEquals("138****8000", SharedPreferencesHelper.getSharedString("pocket_reader_nick_name"));
    }
}
