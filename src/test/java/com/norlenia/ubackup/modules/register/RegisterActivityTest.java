/*
 * Drives registration in two steps against the rule's cloud server: phone and password first, then
 * an SMS code. toCodeStep does step one and waits for the code to fill in. One test registers with
 * that code. The other first runs into an existing account, then uses a code with its last digit
 * changed.
 */
package com.norlenia.ubackup.modules.register;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norlenia.ubackup.R;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();
    private RegisterActivity activity;

    @Before
    public void setUp() {
        Device.grantPermissions();
        // Each test gets its own RegisterActivity, which toCodeStep and the asserts both read.
        activity = (RegisterActivity) Device.start(RegisterActivity.class.getName(), new Intent());
    }

    /** Step one (phone, password, account check), then the code asked for by SMS fills in; returns the code field. */
    private EditText toCodeStep(String phone) {
        ((EditText) activity.findViewById(R.id.userEdit)).setText(phone);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText("abc123");
        activity.findViewById(R.id.btnNext).performClick();
        // btnRegister turning visible marks step two; it stays invisible when the account check
        // fails.
        Wait.until(5000, () -> activity.findViewById(R.id.btnRegister).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.msg_request).performClick();
        EditText code = activity.findViewById(R.id.msgEdit);
        Wait.until(5000, () -> code.length() == 6);
        return code;
    }

    @Test
    public void registersWithTheCodeFromTheSms() {
        toCodeStep("13800138000");
        activity.findViewById(R.id.btnRegister).performClick();
        Wait.until(5000, activity::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        // The server's new user holds the password typed in step one.
        assertEquals("abc123", cloud.server.user("13800138000").password);
    }

    @Test
    public void refusesAnExistingAccountAndAWrongCode() {
        cloud.server.addUser("13800138000", "old123");
        ((EditText) activity.findViewById(R.id.userEdit)).setText("13800138000");
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText("abc123");
        activity.findViewById(R.id.btnNext).performClick();
        Wait.until(5000, () -> "账号已存在".equals(ShadowToast.getTextOfLatestToast()));
        // A refused account keeps the register button invisible, so step two does not open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRegister).getVisibility());

        EditText code = toCodeStep("13900139000");
        String sent = code.getText().toString();
        // Changes only the last digit and wraps 9 to 0: a code ending in 4 goes back ending in 5,
        // so the code is wrong but still six characters long.
        code.setText(sent.substring(0, 5) + (sent.charAt(5) == '9' ? '0' : (char) (sent.charAt(5) + 1)));
        activity.findViewById(R.id.btnRegister).performClick();
        Wait.until(5000, () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code leaves no account on the server.
        assertNull(cloud.server.user("13900139000"));
        assertFalse(activity.isFinishing());
    }
}
