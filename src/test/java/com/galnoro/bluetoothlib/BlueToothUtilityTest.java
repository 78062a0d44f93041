/*
 * Exercises BlueToothUtility under Robolectric against simulated BLE wallets. It covers scanning
 * with name and address filters, connecting, command exchange, heartbeats, a wallet that goes
 * silent, a repeated connect, and waiting for Bluetooth to turn on. Every test starts from a new
 * singleton. Connection events from heartBeat are appended to link, whose last entry is the
 * current link state. Blocking scans run on their own thread and are polled with Wait.until.
 */
package com.galnoro.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.galnoro.common.CommonUtility;
import com.galnoro.common.DeviceIo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import host.BleWallet;
import host.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlueToothUtilityTest {
    /**
     * Synchronized since the callbacks may run on threads other than the test thread.
     */
    final List<String> link = Collections.synchronizedList(new ArrayList<String>());
    final CommonUtility.heartBeatCallback heartBeat = new CommonUtility.heartBeatCallback() {
        @Override
        public void pushConnectState(boolean connected) {
            link.add(connected ? "up" : "down");
        }

        @Override
        public void pushHeartBeatData(byte[] data) {
            link.add("beat " + CommonUtility.byte2hex(data));
        }
    };
    Context context;
    BlueToothUtility bt;

    /** The utility is a singleton that keeps the adapter of the test that first used it. */
    @Before
    public void freshUtility() {
        // Clearing the static field makes getInstance build a new utility bound to this test's
        // context and adapter.
        ReflectionHelpers.setStaticField(BlueToothUtility.class, "m_selfObject", null);
        context = RuntimeEnvironment.getApplication();
        bt = BlueToothUtility.getInstance();
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.initUtility(context));
    }

    String linkState() {
        // Throws if no event has been recorded yet.
        return link.get(link.size() - 1);
    }

    @Test
    public void walletIsScannedConnectedCommandedAndDisconnected() throws Exception {
        BleWallet wallet = new BleWallet(context, "EWallet-01", "C0:11:22:33:44:01");
        new BleWallet(context, "Speaker", "C0:11:22:33:44:02");
        List<String> found = Collections.synchronizedList(new ArrayList<String>());
        // A 1 s scan window, so the scan ends well inside the 5 s wait below.
        bt.setScanTimeout(1000);
        // enumDevice blocks for the whole scan, so it runs on another thread while the test waits
        // for it to finish.
        FutureTask<Integer> scan = new FutureTask<>(() -> bt.enumDevice("ewallet", DeviceIo.DEV_TYPE_BT_EWALLET,
                (names, types) -> found.add(Arrays.toString(names) + Arrays.toString(types))));
        new Thread(scan).start();
        Wait.until(5000, scan::isDone);
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, (int) scan.get());
        // Only the device matching the filter "ewallet" is reported, regardless of case, and the
        // Speaker is skipped; entries read name####address.
        assertEquals(Arrays.asList("[EWallet-01####C0:11:22:33:44:01][9]"), found);
        String entry = bt.getEnumResult()[0];

        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.connectDevice(entry, heartBeat));
        assertEquals("up", linkState());
        // 36 bytes go out in two writes, the 38-byte reply comes back in two notifications.
        byte[] payload = new byte[30];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.sendAndRecvCommand(entry, payload, (byte) 2));
        // The command byte is sent ahead of the payload: 02, then bytes 00 to 1d.
        assertEquals(Arrays.asList("02" + CommonUtility.byte2hex(payload)), wallet.commands);
        // The received data is the echoed payload with the two bytes 90 00 appended.
        assertEquals(CommonUtility.byte2hex(payload) + "9000", CommonUtility.byte2hex(bt.getRecvData(entry)));

        wallet.heartbeat();
        wallet.settle();
        // The heartbeat bytes reach pushHeartBeatData and are recorded as hex.
        assertTrue(link.contains("beat 9100"));
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.disconnectDevice(entry));
        assertEquals("down", linkState());
        // After disconnecting, sends to the same entry fail with DEV_DISCONNECTED.
        assertEquals(BlueToothUtility.BT_RET_DEV_DISCONNECTED, bt.sendCommand(entry, payload, (byte) 2));
    }

    @Test
    public void heartbeatsKeepTheLinkAndASilentWalletIsDropped() throws Exception {
        BleWallet wallet = new BleWallet(context, "EWallet-02", "C0:11:22:33:44:03");
        String address = "C0:11:22:33:44:03";
        // Connecting by bare address, without a scan first, also works.
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.connectDevice(address, heartBeat));
        // The per-device runner is keyed by the string passed to connectDevice, and its looper is
        // driven by hand below.
        Map<String, BlueToothRunner> runners = ReflectionHelpers.getField(bt, "m_listDeviceThread");
        Looper runner = ReflectionHelpers.getField(runners.get(address), "m_InnerLooper");
        // Two rounds of heartbeat followed by a check keep the link up.
        for (int i = 0; i < 2; i++) {
            wallet.heartbeat();
            wallet.settle();
            nextHeartbeatCheck(runner, wallet);
        }
        assertEquals("up", linkState());
        // A third check, with no heartbeat since the previous one, drops the link.
        nextHeartbeatCheck(runner, wallet);
        assertEquals("down", linkState());
        assertEquals(BlueToothUtility.BT_RET_DEV_DISCONNECTED, bt.sendCommand(address, new byte[]{1}, (byte) 1));
    }

    @Test
    public void connectingAConnectedWalletAgainKeepsItsLink() throws Exception {
        String address = "C0:11:22:33:44:04";
        BleWallet wallet = new BleWallet(context, "EWallet-03", address);
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.connectDevice(address, heartBeat));
        // The user taps connect once more: the wallet is already connected and stays so.
        assertEquals(BlueToothUtility.BT_RET_DEV_ALREADY_CONNECTED, bt.connectDevice(address, heartBeat));
        // The existing link still carries commands: 01, then 010203.
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, bt.sendAndRecvCommand(address, new byte[]{1, 2, 3}, (byte) 1));
        assertEquals(Arrays.asList("01010203"), wallet.commands);
        assertEquals("010203" + "9000", CommonUtility.byte2hex(bt.getRecvData(address)));
    }

    @Test
    public void addressFilterFindsAWalletWithoutName() throws Exception {
        // A wallet that advertises no name.
        new BleWallet(context, null, "C0:11:22:33:44:05");
        bt.setScanTimeout(1000);
        // This filter, made of the separator and the address only, finds the wallet although it
        // has no name.
        FutureTask<Integer> scan = new FutureTask<>(() -> bt.enumDevice("####C0:11:22:33:44:05", DeviceIo.DEV_TYPE_BT_EWALLET));
        new Thread(scan).start();
        Wait.until(5000, scan::isDone);
        assertEquals(BlueToothUtility.BT_RET_SUCCESS, (int) scan.get());
        // The missing name shows up as null in the entry.
        assertEquals(Arrays.asList("null####C0:11:22:33:44:05"), Arrays.asList(bt.getEnumResult()));
    }

    /**
     * As on a phone, enable() only starts turning Bluetooth on; it is on a moment later. No LE
     * scans while it is off (the phone's "Bluetooth scanning" setting is off).
     */
    @Implements(BluetoothAdapter.class)
    public static class SlowAdapter extends ShadowBluetoothAdapter {
        public SlowAdapter() {
            setBleScanAlwaysAvailable(false);
        }

        @Implementation
        protected boolean enable() {
            // enable() returns true at once while the state is still TURNING_ON; a separate thread
            // switches it to ON 300 ms later.
            setState(BluetoothAdapter.STATE_TURNING_ON);
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // If interrupted, the state stays TURNING_ON.
                    return;
                }
                setState(BluetoothAdapter.STATE_ON);
            }).start();
            return true;
        }
    }

    @Test
    @Config(shadows = SlowAdapter.class)
    public void initWaitsForBluetoothToComeOn() {
        // freshUtility found Bluetooth off and initUtility switched it on.
        assertTrue(bt.getInitState());
        // The adapter is expected to be ON already, so initUtility must not return during the 300
        // ms turn-on.
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
    }

    /** Lets the 6 s to the runner's next heartbeat check pass; returns once the check and all it set off are done. */
    static void nextHeartbeatCheck(Looper runner, BleWallet wallet) throws Exception {
        // Advancing the main looper moves the clock ahead, and idling the runner then runs the
        // check that has fallen due.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        shadowOf(runner).idle();
        // settle lets the wallet answer, and the second idle handles those answers on the runner.
        wallet.settle();
        shadowOf(runner).idle();
    }
}
