/*
 * Switches the e-ink display's waveform mode through the SwtconControl binder service. Calls do
 * nothing unless AppUtils reports a pocket device, and do nothing when the service cannot be
 * found. Each setter passes a mode and a second flag to setWaveformMode. setEinkFullUpdate also
 * throttles calls, applies GC16 with flag 0 at once, and restores the requested mode with flag 1
 * after a delay. Remote errors are logged and swallowed.
 */
package com.torsatec.swtcon;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.norlenia.ubackup.util.AppUtils;

public class ElinkDeviceUtils {
    private static final String TAG = "ElinkDeviceUtils";
    private static ISwtconControl mSwtcon = null;
    private static int mMode = SwtconControl.WF_MODE_GLD16;
    private static long currTime = 0;

    /**
     * Caches the service once found; a null lookup is retried on the next call.
     */
    private static ISwtconControl getSwtcon() {
        if (mSwtcon == null) {
            mSwtcon = SwtconControl.getService();
        }
        return mSwtcon;
    }

    public static void setEinkMode(int mode) {
        if (AppUtils.isPocketDevice()) {
            if (getSwtcon() == null) {
                return;
            }
            try {
                Log.d(TAG, "setEinkMode=" + mode);
                mSwtcon.setWaveformMode(mode, 1);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public static void setEinkModeDU2() {
        if (AppUtils.isPocketDevice()) {
            if (getSwtcon() == null) {
                return;
            }
            try {
                mSwtcon.setWaveformMode(SwtconControl.WF_MODE_DU2, 1);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public static void setEinkModeGC() {
        if (AppUtils.isPocketDevice()) {
            if (getSwtcon() == null) {
                return;
            }
            try {
                Log.d(TAG, "setEinkMode=GC");
                mSwtcon.setWaveformMode(SwtconControl.WF_MODE_GC16, 0);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public static void setEinkModeGLD() {

        if (AppUtils.isPocketDevice()) {
            if (getSwtcon() == null) {
                return;
            }
            try {
                Log.d(TAG, "setEinkMode=GLD");
                mSwtcon.setWaveformMode(SwtconControl.WF_MODE_GLD16, 1);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    public static void setEinkFullUpdate(final int mode, final int time) {
        if (AppUtils.isPocketDevice()) {
            Log.d(TAG, "setEinkFullUpdate0" + mode);
            final long tmptime = System.currentTimeMillis();
            // Throttle example: with time 500 and the last accepted call at 1000 ms, a call at
            // 1300 ms returns and one at 1500 ms proceeds. The timestamp is updated before the
            // service check, so a call that then finds no service still uses up the window.
            if (tmptime - currTime >= time) {
                currTime = tmptime;
            } else {
                return;
            }
            if (getSwtcon() == null) {
                return;
            }
            try {
                Log.d(TAG, "setEinkFullUpdate=" + mode);
                mSwtcon.setWaveformMode(SwtconControl.WF_MODE_GC16, 0);
                // Stored in a static field that the delayed task reads, so a later call's mode
                // overrides an earlier one still waiting to run.
                mMode = mode;
                // new Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Log.d(TAG, "setEinkFullUpdate1=" + mMode);
                            mSwtcon.setWaveformMode(mMode, 1);
                        } catch (RemoteException e) {
                            Log.e(TAG, "", e);
                        }
                    }
                }, time);
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }
}
