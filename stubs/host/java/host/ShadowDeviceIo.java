// Host stand-in: the native library libDeviceIo.so (not to be had) and the fingerprint disks
// plugged into the device. Robolectric makes System.loadLibrary a no-op in the classes it shadows,
// so the static initializer runs as it is. enumDevice reports each plugged disk whose name
// contains the filter, connectDevice opens one by name, sendCommand answers a command with the
// command echoed and the status word 90 00, disconnectDevice closes it.
package host;

import com.galnoro.common.CommonUtility;
import com.galnoro.common.DeviceIo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(DeviceIo.class)
public class ShadowDeviceIo {
    static final List<DeviceIo.DeviceElement> disks = new ArrayList<>();
    static final Map<Long, String> open = new HashMap<>();
    private static long nextHandle = 0x1000;

    /** Plugs in a disk of DeviceIo type devType under name. */
    public static void plug(String name, int devType) {
        DeviceIo.DeviceElement disk = new DeviceIo.DeviceElement();
        disk.m_deviceName = name;
        disk.m_devType = devType;
        disks.add(disk);
    }

    static boolean plugged(String name) {
        for (DeviceIo.DeviceElement disk : disks) {
            if (disk.m_deviceName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Resetter
    public static void reset() {
        disks.clear();
        open.clear();
    }

    @Implementation
    protected static int enumDevice(Object context, String deviceNames, int maxCount, Object callback,
                                    DeviceIo.DeviceElement[] deviceElems, int[] elemCount) {
        int count = 0;
        for (DeviceIo.DeviceElement disk : disks) {
            if (count == maxCount || (deviceNames != null && !disk.m_deviceName.contains(deviceNames))) {
                continue;
            }
            if (callback != null) {
                ((CommonUtility.enumCallback) callback).discoverDevice(new String[]{disk.m_deviceName}, new int[]{disk.m_devType});
            }
            if (deviceElems != null && count < deviceElems.length) {
                deviceElems[count] = disk;
            }
            count++;
        }
        if (elemCount != null) {
            elemCount[0] = count;
        }
        return DeviceIo.DEVICEIO_RET_OK;
    }

    @Implementation
    protected static int connectDevice(Object context, int devType, String deviceName, long[] retHandle) {
        if (!plugged(deviceName)) {
            return DeviceIo.DEVICEIO_RET_CONNECT_FAIL;
        }
        retHandle[0] = nextHandle++;
        open.put(retHandle[0], deviceName);
        return DeviceIo.DEVICEIO_RET_OK;
    }

    @Implementation
    protected static int sendCommand(int cmdDir, long handle, byte[] inBuff, byte[] outBuff, int[] retLen) {
        if (!open.containsKey(handle) || !plugged(open.get(handle))) {
            return DeviceIo.DEVICEIO_RET_COMMUNICATE_FAIL;
        }
        if (cmdDir == DeviceIo.CMD_DIRECTION_OUT) {
            retLen[0] = 0;
            return DeviceIo.DEVICEIO_RET_OK;
        }
        int n = cmdDir == DeviceIo.CMD_DIRECTION_OUTIN ? inBuff.length : 0;
        retLen[0] = n + 2;
        if (outBuff.length < n + 2) {
            return DeviceIo.DEVICEIO_RET_BUFFER_TOO_SMALL;
        }
        System.arraycopy(inBuff, 0, outBuff, 0, n);
        outBuff[n] = (byte) 0x90;
        outBuff[n + 1] = 0x00;
        return DeviceIo.DEVICEIO_RET_OK;
    }

    @Implementation
    protected static int disconnectDevice(long handle) {
        return open.remove(handle) == null ? DeviceIo.DEVICEIO_RET_ARGUMENTBAD : DeviceIo.DEVICEIO_RET_OK;
    }
}
