/*
 * Runs one USB disk through FPDiskInterface's static API under Robolectric with shadowed device
 * access. The disk is listed, opened by name, tried with a wrong and then the right PIN, queried
 * for device info and closed, after which the handle is rejected.
 */
package com.galnoro.common;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.ShadowDeviceIo;
import host.ShadowFPDiskInterface;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FPDiskInterfaceTest {

    @Test
    public void diskIsListedOpenedLoggedIntoAndClosed() {
        Context context = RuntimeEnvironment.getApplication();
        // Plugs a fake device at this bus path; the list later reports it under that same path.
        ShadowDeviceIo.plug("/dev/bus/usb/001/005", DeviceIo.DEV_TYPE_MASS_SAGE_3861);

        // Output array sized to the maximum device count; count[0] receives how many devices were
        // found.
        String[] names = new String[FPDiskInterface.PAEW_MAX_DEV_COUNT];
        int[] count = new int[1];
        assertEquals(FPDiskInterface.PAEW_RET_SUCCESS, FPDiskInterface.getDeviceList(context,
                FPDiskInterface.PAEW_DEV_TYPE_MASS_3861, null, names.length, null, names, count));
        assertEquals(1, count[0]);
        assertEquals("3861 Disk", FPDiskInterface.getDevTypeString(FPDiskInterface.PAEW_DEV_TYPE_MASS_3861));

        // A one-element array serves as the out parameter for the context handle.
        long[] handle = new long[1];
        assertEquals(FPDiskInterface.PAEW_RET_SUCCESS, FPDiskInterface.initContextWithDevName(context,
                FPDiskInterface.PAEW_DEV_TYPE_MASS_3861, names[0], null, handle));
        assertEquals("PIN verify failed", FPDiskInterface.getReturnString(FPDiskInterface.verifyPIN(handle[0], 0, "000000")));
        assertEquals(FPDiskInterface.PAEW_RET_SUCCESS, FPDiskInterface.verifyPIN(handle[0], 0, ShadowFPDiskInterface.PIN));

        FPDiskInterface.PAEW_DevInfo[] info = {new FPDiskInterface.PAEW_DevInfo()};
        // Info type flags are ORed to ask for PIN state and serial number in one call.
        assertEquals(FPDiskInterface.PAEW_RET_SUCCESS, FPDiskInterface.getDevInfo(handle[0], 0,
                FPDiskInterface.PAEW_DEV_INFOTYPE_PIN_STATE | FPDiskInterface.PAEW_DEV_INFOTYPE_SN, info));
        // toString takes the serial's length, here that of FPDISK- plus the device path.
        assertEquals("SN: FPDISK-/dev/bus/usb/001/005 | PIN State: login | COS Version: 01000000", info[0].toString(("FPDISK-" + names[0]).length()));

        assertEquals(FPDiskInterface.PAEW_RET_SUCCESS, FPDiskInterface.freeContext(handle[0]));
        // After freeContext, the same handle value is reported as invalid.
        assertEquals("device handle invalid", FPDiskInterface.getReturnString(FPDiskInterface.verifyPIN(handle[0], 0, ShadowFPDiskInterface.PIN)));
    }
}
