package com.norlenia.ubackup.modules.recover;

import android.app.Activity;
import android.content.Intent;

import com.norlenia.ubackup.R;
import com.norlenia.ubackup.modules.logincloud.LoginCloudActivity;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Cloud;
import host.CloudServer;
import host.Device;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoverSourceActivityTest {

    @Test
    public void cloudWithoutBackupOrWithAnExpiredSession() {
        Device.grantPermissions();
        CloudServer server = Cloud.start();
        Cloud.logIn(server, "13800138000", "pass123");
        Activity source = Device.start(RecoverSourceActivity.class.getName(), new Intent());

        // Nothing backed up yet: a toast, and the screen stays.
        source.findViewById(R.id.btn_confirm).performClick();
        Wait.until(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("云盘无数据，请备份后再恢复！", ShadowToast.getTextOfLatestToast());
        assertFalse(source.isFinishing());

        // The session has expired: log in again.
        server.expireSessions();
        source.findViewById(R.id.btn_confirm).performClick();
        Wait.until(5000, () -> shadowOf(source).peekNextStartedActivity() != null);
        assertEquals(LoginCloudActivity.class.getName(), shadowOf(source).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SharedPreferencesHelper.getSharedString("user_id"));
        server.stop();
    }
}
