/*
 * Checks the automatic backup that a screen-off broadcast starts while the battery reports
 * charging. The test grants permissions, writes the AES password file for "abc123", installs a
 * contacts provider with one contact and posts a charging battery state. It then turns the screen
 * off, lets the main looper and the started services run, and waits for the success-time
 * preference. Last it decrypts the backed-up contact.xml with an encryption derived from the same
 * password and reads config.json to check the contact and the recorded file path.
 */
package com.norlenia.ubackup.service;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.norlenia.encryptionlibs.ContactEncryption;
import com.norlenia.ubackup.constance.BackupConst;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.FileUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;
import com.norlenia.ubackup.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;

import host.ContactsProvider;
import host.Device;
import host.Wait;

import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.myBackup;
import static com.norlenia.ubackup.modules.backup.BackupProgressActivityTest.read;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupServiceTest {

    @Test
    public void screenOffWhileChargingBacksUpTheContactsAndRecordsTheSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.grantPermissions();
        FileUtil.createFileByAES(FileUtil.getPwdFilePath(), BackupConst.PWD_TXT, "abc123");
        ContactsProvider.install();
        ContactsProvider.add("张三", "13800000001");
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Sending it sticky keeps the 80-of-100 charging state available to any receiver
        // registered later, so it is in place before the screen-off trigger.
        app.sendStickyBroadcast(battery);

        // Read before the trigger so the day check below can accept either side of midnight.
        long today = DateTimeUtil.currentDateParserLong();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the screen-off broadcast to the registered receivers;
        // Robolectric does not run the services they start.
        ShadowLooper.idleMainLooper();
        // Runs the services started so far; without this the backup would never begin.
        Device.runStartedServices();
        // 0L is the default read for a key never written, so any other value means a success was
        // recorded; the wait gives up after 20000 ms.
        Wait.until(20000, () -> SharedPreferencesHelper.getSharedLong("SharedPreferences_backup_success_time", 0L) != 0L);

        // the day the backup ended: today (or the next day, should midnight pass meanwhile)
        long recorded = SharedPreferencesHelper.getSharedLong("SharedPreferences_backup_success_time", 0L);
        assertTrue(String.valueOf(recorded), recorded == today || recorded == DateTimeUtil.currentDateParserLong());
        // The key must come from the same password the file at the top was written with, or the
        // decrypted text will not hold the contact.
        String xml = read(ContactEncryption.decrypt(new FileInputStream(new File(myBackup(), "contact/contact.xml")),
                SystemUtil.getEncryption("abc123")));
        assertTrue(xml, xml.contains("<name>张三</name>"));
        String config = FileUtil.readString(new File(myBackup(), "config.json").getPath());
        // The entry is expected as a path from the MyBackup folder down, not as the absolute file
        // path.
        assertTrue(config, config.contains("\"bakFile\":\"/MyBackup/contact/contact.xml\""));
    }
}
