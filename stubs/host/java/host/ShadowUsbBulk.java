// Host stand-in: bulk transfers on a USB connection reach the UsbDisk that owns the endpoint
// (Robolectric's own shadow writes every transfer, IN ones too, into one outgoing pipe).
package host;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbBulk extends ShadowUsbDeviceConnection {

    @Resetter
    public static void reset() {
        UsbDisk.plugged.clear();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        for (UsbDisk disk : UsbDisk.plugged) {
            if (endpoint == disk.in || endpoint == disk.out) {
                return disk.transfer(endpoint, buffer, length);
            }
        }
        return -1;
    }
}
