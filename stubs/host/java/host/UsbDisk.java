// Host stand-in: a USB mass-storage disk plugged into the device, on Robolectric's USB shadows.
// It has one interface of class 8 with a bulk OUT and a bulk IN endpoint (64-byte packets); it
// echoes back every byte written to it (ShadowUsbBulk carries the transfers, at most one packet
// each). The system's permission dialog is ShadowUsbPermission, where the user taps "allow".
package host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UsbDisk {
    static final List<UsbDisk> plugged = new ArrayList<>();
    public final UsbDevice device;
    final UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    final UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    /** Every byte the host wrote, in order. */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] unread = new byte[0];

    /** Plugs a disk with the given ids in at /dev/bus/usb/001/<port>, without permission for the app. */
    public UsbDisk(Context context, int vendorId, int productId, int port) {
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{storage});
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", port), vendorId, productId, 0, 0, 0,
                "maker", "disk", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        plugged.add(this);
    }

    /** Bulk transfer on endpoint, of at most one packet; -1 for an IN transfer with nothing to echo. */
    synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int length) {
        int n = Math.min(length, endpoint.getMaxPacketSize());
        if (endpoint == out) {
            written.write(buffer, 0, n);
            unread = concat(unread, Arrays.copyOf(buffer, n));
            return n;
        }
        if (unread.length == 0) {
            return -1;
        }
        n = Math.min(n, unread.length);
        System.arraycopy(unread, 0, buffer, 0, n);
        unread = Arrays.copyOfRange(unread, n, unread.length);
        return n;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
