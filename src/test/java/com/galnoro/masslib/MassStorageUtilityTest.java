/*
 * Drives MassStorageUtility under Robolectric against simulated USB disks. It covers filtering by
 * vendor and product id, the permission request on first connect, writing and reading back a
 * 100-byte command, and refusal after disconnect. The singleton is reset before the test so it
 * takes this test's context.
 */
package com.galnoro.masslib;

import android.content.Context;

import com.galnoro.common.DeviceIo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.UsbDisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MassStorageUtilityTest {

    /** The utility is a singleton that keeps the UsbManager of the test that first used it. */
    @Before
    public void freshUtility() {
        ReflectionHelpers.setStaticField(MassStorageUtility.class, "m_selfObject", null);
    }

    @Test
    public void diskIsFoundByIdsPermittedConnectedUsedAndDisconnected() {
        Context context = RuntimeEnvironment.getApplication();
        MassStorageUtility mass = MassStorageUtility.getInstance();
        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.initUtility(context));
        // The last argument sets the device number, seen as 004 in the reported device path.
        UsbDisk disk = new UsbDisk(context, 0x3639, 0x0001, 4);
        // A disk with another vendor id, which the filter must skip.
        new UsbDisk(context, 0x1234, 0x0001, 5);

        List<String> found = new ArrayList<>();
        // The filter names vendor and product id in hex, and the callback receives device paths
        // and types.
        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.enumDevice("vid_3639&pid_0001",
                DeviceIo.DEV_TYPE_MASS_STORAGE, (names, types) -> found.add(names[0] + " " + types[0])));
        assertEquals(Arrays.asList("/dev/bus/usb/001/004 10"), found);
        String name = mass.getEnumResult()[0];

        // The first connect asks for permission; once the user has allowed it, the next one connects.
        assertEquals(MassStorageUtility.MASS_RET_NEED_PERMISSION, mass.connectDevice(name));
        // Running queued main-thread work delivers the permission result, which the utility logs.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("com.galnoro.masslib").stream()
                .anyMatch(log -> log.msg.equals("Permission granted: " + name)));
        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.connectDevice(name));

        byte[] command = new byte[100];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
        }
        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.sendCommand(name, command));
        assertArrayEquals(command, disk.written.toByteArray());
        // The simulated disk returns what was written, so all 100 bytes can be read back.
        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.recvData(name, command.length));
        assertArrayEquals(command, mass.getRecvData(name));
        // Nothing is left to read, so even one more byte fails.
        assertEquals(MassStorageUtility.MASS_RET_RECV_CMD_FAILED, mass.recvData(name, 1));

        assertEquals(MassStorageUtility.MASS_RET_SUCCESS, mass.disconnectDevice(name));
        // Once disconnected, sends by the same name fail with DEV_NOT_CONNECTED.
        assertEquals(MassStorageUtility.MASS_RET_DEV_NOT_CONNECTED, mass.sendCommand(name, command));
    }
}
