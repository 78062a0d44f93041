// Host stand-in: the e-ink controller service "SwtconControl" of the pocket reader's firmware. It
// runs in another process there, so calls reach it through the AIDL proxy and the stub's
// onTransact; it records the waveform modes it is sent as "mode/flag".
package host;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.torsatec.swtcon.ISwtconControl;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Swtcon extends ISwtconControl.Stub {
    /** Every mode sent since install(), whichever registered instance the app still holds. */
    public static final List<String> modes = Collections.synchronizedList(new ArrayList<String>());

    /** Registers the service under "SwtconControl", as the pocket reader's system does. */
    public static void install() {
        modes.clear();
        final Swtcon service = new Swtcon();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
        ShadowServiceManager.addBinderService("SwtconControl", ISwtconControl.class, ISwtconControl.Stub.asInterface(remote));
    }

    @Override
    public void setWaveformMode(int mode, int flag) {
        modes.add(mode + "/" + flag);
    }
}
