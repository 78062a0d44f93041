/*
 * Looks up the system binder service registered as "SwtconControl" and wraps it as an
 * ISwtconControl, logging and returning null when it is not registered. The constants are waveform
 * mode ids passed to setWaveformMode.
 */
package com.torsatec.swtcon;

import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

public class SwtconControl {
    public static ISwtconControl getService() {
        IBinder b = ServiceManager.getService("SwtconControl");
        ISwtconControl service = null;
        if (b != null) {
            service = ISwtconControl.Stub.asInterface(b);
        } else {
            Log.d(TAG, "getService fail");
        }
        return service;
    }

    public static final int WF_MODE_DU2 = 1;
    public static final int WF_MODE_GC16 = 2;
    public static final int WF_MODE_GLD16 = 5;
    public static final int WF_MODE_A2 = 6;
    private static final String TAG = "SwtconControl";
}
