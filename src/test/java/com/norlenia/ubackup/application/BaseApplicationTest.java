/*
 * A single test checks when turning the screen off makes the application start AutoBackupService.
 * screenOff posts a sticky battery broadcast and the last-success time, sends the screen-off
 * broadcast, and returns the service that was started, if any. The test walks through discharging,
 * charging at the 60 percent edge, a backup already done today, and a full battery with no earlier
 * backup.
 */
package com.norlenia.ubackup.application;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.norlenia.ubackup.service.AutoBackupService;
import com.norlenia.ubackup.util.DateTimeUtil;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The battery as the system reports it (sticky), then the screen goes off; returns the service the app started. */
    static Intent screenOff(int status, int level, long lastSuccess) {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // A sticky broadcast stays stored, so code that queries battery state later can still read
        // it.
        app.sendStickyBroadcast(battery);
        SharedPreferencesHelper.setSharedLong("SharedPreferences_backup_success_time", lastSuccess);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Pops the next started service, or null if none started; each call therefore sees only
        // the start caused by its own screen-off.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void screenOffStartsTheAutoBackupOnlyWhenChargingAboveSixtyPercentADayAfterTheLastOne() {
        long today = DateTimeUtil.currentDateParserLong();
        assertNull(screenOff(BatteryManager.BATTERY_STATUS_DISCHARGING, 90, today - DAY));
        // Charging at exactly 60 percent starts nothing, while 61 below does, so the level must be
        // strictly above 60.
        assertNull(screenOff(BatteryManager.BATTERY_STATUS_CHARGING, 60, today - DAY));
        // A last success stamped today starts nothing, even while charging at 90 percent.
        assertNull(screenOff(BatteryManager.BATTERY_STATUS_CHARGING, 90, today));
        Intent started = screenOff(BatteryManager.BATTERY_STATUS_CHARGING, 61, today - DAY);
        assertEquals(AutoBackupService.class.getName(), started.getComponent().getClassName());
        // A full battery counts as charging here, and a last-success time of 0 is treated as long
        // ago.
        assertEquals(AutoBackupService.class.getName(),
                screenOff(BatteryManager.BATTERY_STATUS_FULL, 100, 0L).getComponent().getClassName());
    }
}
