// Host stand-in: the device state the system has before the app starts (storage volumes, the
// sticky battery broadcast), set up ahead of the app's own Application.onCreate.
package host;

import android.content.Intent;
import android.os.BatteryManager;

import com.norlenia.ubackup.application.BaseApplication;

public class DeviceApplication extends BaseApplication {
    @Override
    public void onCreate() {
        Storage.reset();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 50);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        sendStickyBroadcast(battery);
        super.onCreate();
    }
}
