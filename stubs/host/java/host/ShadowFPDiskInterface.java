// Host stand-in: the native library libFPDiskInterface.so (not to be had), over the disks plugged
// with ShadowDeviceIo.plug under a DEV_TYPE_MASS_SAGE_* type; its System.loadLibrary is a no-op
// here, as in ShadowDeviceIo. getDeviceList lists those disks, initContextWithDevName opens one,
// verifyPIN logs in with the PIN "123456", getDevInfo reports serial "FPDISK-" + name, the PIN
// state and COS caliburn 1.0.0.0, freeContext closes it.
package host;

import com.galnoro.common.FPDiskInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Implements(FPDiskInterface.class)
public class ShadowFPDiskInterface {
    public static final String PIN = "123456";
    private static final Map<Long, String> open = new HashMap<>();
    private static final Map<Long, Boolean> loggedIn = new HashMap<>();
    private static long nextHandle = 0x2000;

    @Resetter
    public static void reset() {
        open.clear();
        loggedIn.clear();
    }

    @Implementation
    protected static int getDeviceList(Object context, byte byDevNameType, String szDevName, int nBufCount,
                                       Object callback, String[] deviceNames, int[] deviceCount) {
        int count = 0;
        for (com.galnoro.common.DeviceIo.DeviceElement disk : ShadowDeviceIo.disks) {
            if (disk.m_devType == FPDiskInterface.getDeviceIoDevType(byDevNameType) && count < nBufCount) {
                deviceNames[count++] = disk.m_deviceName;
            }
        }
        deviceCount[0] = count;
        return count == 0 ? FPDiskInterface.PAEW_RET_DEV_ENUM_FAIL : FPDiskInterface.PAEW_RET_SUCCESS;
    }

    @Implementation
    protected static int initContextWithDevName(Object context, byte deviceType, String deviceName, Object callback, long[] retHandle) {
        if (!ShadowDeviceIo.plugged(deviceName)) {
            return FPDiskInterface.PAEW_RET_DEV_OPEN_FAIL;
        }
        retHandle[0] = nextHandle++;
        open.put(retHandle[0], deviceName);
        loggedIn.put(retHandle[0], false);
        return FPDiskInterface.PAEW_RET_SUCCESS;
    }

    @Implementation
    protected static int verifyPIN(long handle, int deviceIndex, String szPIN) {
        if (!open.containsKey(handle)) {
            return FPDiskInterface.PAEW_RET_DEV_HANDLE_INVALID;
        }
        loggedIn.put(handle, PIN.equals(szPIN));
        return PIN.equals(szPIN) ? FPDiskInterface.PAEW_RET_SUCCESS : FPDiskInterface.PAEW_RET_DEV_PIN_VERIFY_FAIL;
    }

    @Implementation
    protected static int getDevInfo(long handle, int deviceIndex, int infoType, FPDiskInterface.PAEW_DevInfo[] devInfo) {
        if (!open.containsKey(handle)) {
            return FPDiskInterface.PAEW_RET_DEV_HANDLE_INVALID;
        }
        FPDiskInterface.PAEW_DevInfo info = devInfo[0] != null ? devInfo[0] : (devInfo[0] = new FPDiskInterface.PAEW_DevInfo());
        byte[] sn = ("FPDISK-" + open.get(handle)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, info.pbSerialNumber, 0, Math.min(sn.length, FPDiskInterface.PAEW_DEV_INFO_SN_LEN));
        info.ucPINState = loggedIn.get(handle) ? FPDiskInterface.PAEW_DEV_INFO_PIN_LOGIN : FPDiskInterface.PAEW_DEV_INFO_PIN_LOGOUT;
        info.ucCOSType = FPDiskInterface.PAEW_DEV_INFO_COS_TYPE_CALIBURN;
        info.pbCOSVersion = new byte[]{1, 0, 0, 0};
        return FPDiskInterface.PAEW_RET_SUCCESS;
    }

    @Implementation
    protected static int freeContext(long handle) {
        loggedIn.remove(handle);
        return open.remove(handle) == null ? FPDiskInterface.PAEW_RET_DEV_HANDLE_INVALID : FPDiskInterface.PAEW_RET_SUCCESS;
    }
}
