// Host stand-in: the device state the system has before the app starts (storage volumes, the
// sticky battery broadcast, the phone's own dialer, the app's server setting on this machine),
// set up ahead of the app's own Application.onCreate.
package host;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.norlenia.ubackup.application.BaseApplication;

import static org.robolectric.Shadows.shadowOf;

public class DeviceApplication extends BaseApplication {
    @Override
    public void onCreate() {
        Storage.reset();
        // nothing plugged in yet (Robolectric runs no @Resetter of shadows it did not generate)
        ShadowDeviceIo.reset();
        ShadowFPDiskInterface.reset();
        ShadowUsbBulk.reset();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        sendStickyBroadcast(battery);
        // the system app that every phone has, which holds the contacts
        PackageInfo dialer = new PackageInfo();
        dialer.packageName = "com.android.dialer";
        dialer.applicationInfo = new ApplicationInfo();
        dialer.applicationInfo.packageName = dialer.packageName;
        dialer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(getPackageManager()).installPackage(dialer);
        // the server setting points at this machine, never at the placeholders in Http; a test
        // that needs the server starts one there (Cloud.start())
        getSharedPreferences("ubackup", MODE_PRIVATE).edit().putString("server_base_url", "http://127.0.0.1:9/")
                .putString("update_base_url", "http://127.0.0.1:9/").commit();
        super.onCreate();
    }
}
