/*
 * Takes a device through the fingerprint module's RxJava wrappers against ShadowDeviceIo. Two
 * devices are plugged in, enumeration under the USB bus path yields the USB disk first, and the
 * disk is connected and answers a command. It is then disconnected, after which the same handle
 * fails. EnumObservable and DisconnectObservable are each subscribed with a TestObserver and
 * awaited until terminated. The connect step calls DeviceIo directly and wraps its handle and code
 * in ConnectResponse.
 */
package com.norlenia.ubackup.fingerprint;

import android.content.Context;

import com.galnoro.common.CommonUtility;
import com.galnoro.common.DeviceIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.ShadowDeviceIo;
import host.Wait;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EnumObservableTest {

    @Test
    public void fingerprintDiskIsFoundConnectedCommandedAndDisconnected() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDeviceIo.plug("/dev/bus/usb/001/004", DeviceIo.DEV_TYPE_MASS_SAGE_3639);
        ShadowDeviceIo.plug("EWallet-01", DeviceIo.DEV_TYPE_BT_EWALLET);

        // Completion is checked only after termination, and exactly one emitted array is required.
        TestObserver<DeviceIo.DeviceElement[]> found = new EnumObservable(context, "/dev/bus/usb", 5000).getObservable().test();
        Wait.until(5000, () -> found.isTerminated());
        found.assertComplete().assertValueCount(1);
        DeviceIo.DeviceElement disk = found.values().get(0)[0];
        assertEquals("/dev/bus/usb/001/004", disk.getDeviceName());
        assertEquals("Dev3639", disk.getDeviceType());

        long[] handle = new long[1];
        // connectDevice writes the handle into handle[0] and returns the status code, and both are
        // kept in ConnectResponse.
        int rtn = DeviceIo.connectDevice(context, disk.m_devType, disk.getDeviceName(), handle);
        ConnectResponse connected = new ConnectResponse(handle[0], rtn);
        assertEquals(DeviceIo.DEVICEIO_RET_OK, connected.getM_returnValue());

        byte[] out = new byte[16];
        int[] len = new int[1];
        assertEquals(DeviceIo.DEVICEIO_RET_OK, DeviceIo.sendCommand(DeviceIo.CMD_DIRECTION_OUTIN,
                connected.getM_devHandle(), new byte[]{0x00, (byte) 0xA4, 0x04}, out, len));
        // Only the first len[0] bytes of the 16-byte buffer are the reply.
        assertEquals("00A4049000", CommonUtility.byte2hex(Arrays.copyOf(out, len[0])));

        TestObserver<Integer> closed = new DisconnectObservable(connected.getM_devHandle()).getObservable().test();
        Wait.until(5000, () -> closed.isTerminated());
        closed.assertResult(DeviceIo.DEVICEIO_RET_OK);
        // Reusing the handle after the disconnect yields a code whose error string reports failed
        // communication.
        assertEquals("communicate failed", DeviceIo.getDeviceErrorString(DeviceIo.sendCommand(
                DeviceIo.CMD_DIRECTION_OUTIN, connected.getM_devHandle(), new byte[]{0x00}, out, len)));
    }
}
