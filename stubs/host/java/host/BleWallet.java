// Host stand-in: a BLE e-wallet within range, on Robolectric's Bluetooth shadows. It shows its name
// to LE scans and takes GATT connections: service 6e4000f1, write characteristic 6e4000f2,
// notify characteristic 6e4000f3 with its CCCD. Each frame written to it (81 LEN CHAN payload
// CRC, in 20-byte writes) is recorded and answered with 18 LEN CHAN payload 90 00 CRC in 20-byte
// notifications; heartbeat() sends a 91 notification. GATT callbacks reach the app on the
// wallet's own thread, as binder callbacks do on a phone.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class BleWallet {
    private static final UUID SERVICE = UUID.fromString("6e4000f1-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e4000f2-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e4000f3-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The frames received, as hex of channel and payload. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-wallet");
        thread.setDaemon(true);
        return thread;
    });
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Brings a device named name into range; call after the app has switched Bluetooth on. */
    public BleWallet(Context context, String name, String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void accept(final BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
                air.execute(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                air.execute(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] chunk = c.getValue().clone();
                air.execute(() -> received(chunk));
            }
        });
        air.execute(gatt::connect);
    }

    /** Sends a heartbeat notification. */
    public void heartbeat() {
        air.execute(() -> notifyApp(new byte[]{(byte) 0x91, 0x00}));
    }

    /** Returns once all the wallet has sent so far has reached the app (its callbacks have returned). */
    public void settle() throws Exception {
        air.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    private void received(byte[] chunk) {
        frame.write(chunk, 0, chunk.length);
        byte[] f = frame.toByteArray();
        if (f.length < 3 || f.length < ((f[1] & 0xFF) << 8 | (f[2] & 0xFF))) {
            return;
        }
        frame.reset();
        if (f[0] != (byte) 0x81 || crc(f, f.length - 2) != ((f[f.length - 2] & 0xFF) << 8 | (f[f.length - 1] & 0xFF))) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 3; i < f.length - 2; i++) {
            hex.append(String.format("%02X", f[i]));
        }
        commands.add(hex.toString());
        byte[] reply = Arrays.copyOf(f, f.length + 2);
        reply[0] = 0x18;
        reply[1] = (byte) (reply.length >> 8);
        reply[2] = (byte) reply.length;
        reply[f.length - 2] = (byte) 0x90;
        reply[f.length - 1] = 0x00;
        int crc = crc(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) (crc >> 8);
        reply[reply.length - 1] = (byte) crc;
        for (int i = 0; i < reply.length; i += 20) {
            notifyApp(Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length)));
        }
    }

    private void notifyApp(byte[] value) {
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** CRC-16, reflected polynomial 0x8408, initial value 0, no final XOR. */
    private static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }
}
