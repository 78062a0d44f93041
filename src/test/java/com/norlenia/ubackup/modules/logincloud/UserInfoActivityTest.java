/*
 * Opens the account screen for a logged-in user and checks the masked and full phone. It then
 * checks that the exit button closes the screen and empties the stored session and account keys.
 */
package com.norlenia.ubackup.modules.logincloud;

import android.content.Intent;
import android.widget.TextView;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Cloud;
import host.CloudRule;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    @Test
    public void showsTheAccountAndLogsOut() {
        Cloud.logIn(cloud.server, "13800138000", "abc123");
        UserInfoActivity activity = (UserInfoActivity) Device.start(UserInfoActivity.class.getName(), new Intent());
        // The nickname shown is the phone with its middle four digits starred: 13800138000 becomes
        // 138****8000.
        assertEquals("138****8000", ((TextView) activity.findViewById(R.id.nickname)).getText().toString());
        assertEquals("13800138000", ((TextView) activity.findViewById(R.id.phone)).getText().toString());

        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
        for (String key : new String[]{"sessionId", "user_id", "user_name", "pocket_reader_nick_name"}) {
            // Each key is also the failure message, so a failing run names the key that was not
            // cleared.
            assertEquals(key, "", SharedPreferencesHelper.getSharedString(key));
        }
    }
}
