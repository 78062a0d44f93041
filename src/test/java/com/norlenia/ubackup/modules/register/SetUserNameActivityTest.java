/*
 * Checks nickname setting against the fake cloud. A change made from the user info screen must
 * update both the server user and the saved preference. A blank name, a name another user already
 * holds, and an expired session must all be refused and change nothing. confirm types a name and
 * taps the confirm button; both tests use it.
 */
package com.norlenia.ubackup.modules.register;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.logincloud.UserInfoActivity;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Cloud;
import host.CloudRule;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetUserNameActivityTest {
    @Rule
    public final CloudRule cloud = new CloudRule();

    private void confirm(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(name);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void nicknameFromUserInfoIsSetOnTheServer() {
        CloudServer.User user = Cloud.logIn(cloud.server, "13800138000", "abc123");
        Activity info = Device.start(UserInfoActivity.class.getName(), new Intent());
        info.findViewById(R.id.nickNameLayout).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        // The started intent is resolved through the package manager to find which activity class
        // to build.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
        Activity activity = Device.start(target.activityInfo.name, next);
        confirm(activity, "小明");

        // The screen finishing marks that the server accepted the name.
        Wait.until(5000, activity::isFinishing);
        assertEquals("小明", user.nickName);
        assertEquals("小明", SharedPreferencesHelper.getSharedString("pocket_reader_nick_name"));
    }

    @Test
    public void refusesEmptyDuplicateAndExpiredSession() {
        cloud.server.addUser("13900139000", "abc123").nickName = "小红";
        CloudServer.User user = Cloud.logIn(cloud.server, "13800138000", "abc123");
        SetUserNameActivity activity = (SetUserNameActivity) Device.start(SetUserNameActivity.class.getName(), new Intent());

        // A whitespace-only name is refused at once with a toast, before any server call, so no
        // wait is needed.
        confirm(activity, "  ");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        confirm(activity, "小红");
        // The duplicate is detected by the server, so the test polls until its toast appears.
        Wait.until(5000, () -> "昵称重复，请重新设置".equals(ShadowToast.getTextOfLatestToast()));
        // Once sessions expire, the next change fails at the server. The test then waits for the
        // progress dialog to close.
        cloud.server.expireSessions();
        confirm(activity, "小明");
        Wait.until(5000, () -> !activity.progressDialog.isShowing());

        // After three refused attempts the nickname is still the masked phone form, both on the
        // server and locally, and the screen stays open.
        assertEquals("138****8000", user.nickName);
        assertEquals("138****8000", SharedPreferencesHelper.getSharedString("pocket_reader_nick_name"));
        assertFalse(activity.isFinishing());
    }
}
