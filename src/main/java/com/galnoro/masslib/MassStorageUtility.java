/*
 * Finds USB mass-storage-class devices through the Android USB host API, opens them and exchanges
 * raw bulk data with them, keyed by device name. One shared instance comes from getInstance, and
 * initUtility must succeed before the other calls do any work. enumDevice scans attached devices
 * and records the matches for getEnumResult. connectDevice either asks for permission or claims
 * the device's interface and stores a usbConnection in a map. sendCommand and recvData look up
 * that map for their bulk transfers; each completed read is queued per device and drained
 * oldest-first by getRecvData, and disconnectDevice releases the connection.
 */
package com.galnoro.masslib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galnoro.common.CommonUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MassStorageUtility {

    /**
     * Status codes returned by the public int methods; 0 means success and each other value names
     * the check or step that stopped the call.
     */
    public final static int MASS_RET_SUCCESS = 0;
    public final static int MASS_RET_ARGUMENT_BAD = 1;
    public final static int MASS_RET_UNKNOWN_ERR = 2;
    public final static int MASS_RET_UTIL_UNINIT = 3;
    public final static int MASS_RET_DEV_NOT_FOUND = 4;
    public final static int MASS_RET_ENDPOINT_NOT_FOUND = 5;
    public final static int MASS_RET_CONNECT_FAILED = 6;
    public final static int MASS_RET_CLAIM_INTERFACE_ERROR = 7;
    public final static int MASS_RET_DEV_NOT_CONNECTED = 8;
    public final static int MASS_RET_SEND_CMD_FAILED = 9;
    public final static int MASS_RET_RECV_CMD_FAILED = 10;
    public final static int MASS_RET_NEED_PERMISSION = 11;

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static MassStorageUtility m_selfObject = null;
    private static MassStorageUtility m_selfObjectAlt = null;

    private boolean m_bInitialized = false;
    private Context m_context = null;
    /**
     * Obtained from the Context given to initUtility; every device lookup, permission check and
     * open goes through it.
     */
    UsbManager m_usbManager = null;

    /**
     * Devices accepted by the latest enumDevice scan; it is cleared at the start of each scan, so
     * it never mixes results from two scans.
     */
    private ArrayList<UsbDevice> m_listDevice = null;
    /**
     * Open connections keyed by the exact name string passed to connectDevice; an entry exists
     * only after the interface was claimed, and sendCommand, recvData, getRecvData and
     * disconnectDevice all look the device up here.
     */
    private Map<String, usbConnection> m_listDeviceHandle = null;

    /**
     * The same action is set on the Intent wrapped in the PendingIntent in connectDevice, so the
     * receiver filter matches only that permission reply.
     */
    private final static String ACTION_USB_PERMISSION = "com.galnoro.mass.USB_PERMISSION";
    /**
     * Keeps the receiver from being registered twice while a permission request is pending; set
     * when connectDevice registers it and cleared when a reply arrives.
     */
    private boolean m_bReceiverRegistered = false;
    /**
     * Only logs the user's answer and stores nothing, so a granted permission takes effect only
     * when connectDevice is called again and UsbManager.hasPermission is true.
     */
    private final BroadcastReceiver m_usbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //permission granted
                        Log.v("com.galnoro.masslib","Permission granted: " + usbDevice.getDeviceName());
                    } else {
                        Log.v("com.galnoro.masslib","Permission NOT granted: " + usbDevice.getDeviceName());
                    }
                }
                // Unregisters after the first reply, so the next permission request in
                // connectDevice registers the receiver again.
                if (m_bReceiverRegistered) {
                    m_bReceiverRegistered = false;
                    m_context.unregisterReceiver(this);
                }
            }
        }
    };

    public static MassStorageUtility getInstance() {
        if (m_selfObject == null) {
            m_selfObject = new MassStorageUtility();
        }

        return m_selfObject;
    }

    /**
     * Returns success at once after the first successful call, keeping the first Context even if
     * another is passed. If the USB service is unavailable it returns MASS_RET_UNKNOWN_ERR and
     * leaves the utility uninitialized, so a later call can try again.
     */
    public int initUtility(Context context) {
        int ret = MASS_RET_UNKNOWN_ERR;

        if (m_bInitialized) {
            return MASS_RET_SUCCESS;
        }
        
        if (context == null) {
            return MASS_RET_ARGUMENT_BAD;
        }

        m_context = context;

        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (m_usbManager == null) {
            return ret;
        }

        m_listDevice = new ArrayList<UsbDevice>(0);
        m_listDeviceHandle = new HashMap<String, usbConnection>(0);

        m_bInitialized = true;

        return MASS_RET_SUCCESS;
    }

    /**
     * A device is accepted if any of its interfaces has the mass-storage class and, when strFilter
     * is non-empty, its IDs match. Each accepted device is added to m_listDevice and reported to
     * the callback once, with devType passed through unchanged.
     */
    public int enumDevice(String strFilter, int devType, CommonUtility.enumCallback callback) {

        if (!m_bInitialized) {
            return MASS_RET_UTIL_UNINIT;
        }

        Map<String, UsbDevice> deviceMap = m_usbManager.getDeviceList();

        // One-element arrays reused for every callback, so their contents are overwritten for the
        // next matching device.
        String[] strDevNames = new String[1];
        int[] devTypes = new int[1];

        String strDevFilter = "";

        m_listDevice.clear();

        Iterator<Map.Entry<String, UsbDevice>> iterator = deviceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            boolean bFoundDevice = false;

            Map.Entry<String, UsbDevice> entry = iterator.next();

            UsbDevice usbDevice = entry.getValue();

            if (strFilter != null && strFilter.length() != 0) {
                // Vendor 0x1A2B and product 0xC3 give "vid_1a2b&pid_00c3"; only this side is
                // lowercased, so a filter written with uppercase hex digits never matches.
                strDevFilter = String.format("vid_%04x&pid_%04x", usbDevice.getVendorId(), usbDevice.getProductId());
                strDevFilter = strDevFilter.toLowerCase();
            }

            if ((strFilter == null || strFilter.length() == 0) || strDevFilter.equals(strFilter))
            {
                int interfCount = usbDevice.getInterfaceCount();
                // The loop does not stop at the first match; any mass-storage interface is enough
                // to set the flag.
                for (int i = 0; i < interfCount; i++) {
                    UsbInterface interf = usbDevice.getInterface(i);
                    if (interf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        bFoundDevice = true;
                    }
                }

                if (bFoundDevice) {

                    Log.v("com.galnoro.masslib",
                            "Key=" + entry.getKey() + " DeviceName=" + entry.getValue().getDeviceName() +
                                    " productId=" + Integer.toHexString(usbDevice.getProductId()) +
                                    " vendorId=" + Integer.toHexString(usbDevice.getVendorId()));

                    m_listDevice.add(entry.getValue());
                    //callback
                    if (callback != null) {
                        strDevNames[0] = entry.getValue().getDeviceName();
                        devTypes[0] = devType;
                        callback.discoverDevice(strDevNames, devTypes);
                    }
                }
            }
        }

        return MASS_RET_SUCCESS;
    }

    /**
     * Names come from the latest enumDevice scan in the order they were found; an empty array
     * means nothing matched.
     */
    public String[] getEnumResult() {
        return getStringsFromDeviceList(m_listDevice);
    }

    private String[] getStringsFromDeviceList(ArrayList<UsbDevice> listDevice) {
        String[] devNames = new String[listDevice.size()];
        for (int i = 0; i < listDevice.size(); i++) {
            devNames[i] = listDevice.get(i).getDeviceName();
        }

        return devNames;
    }

    /**
     * If several mass-storage interfaces exist, the last one is kept, and the last OUT and last IN
     * endpoints seen are kept. On success, connectDevice's map now holds the connection under
     * deviceName.
     */
    private int doConnectDevice(String deviceName, UsbDevice usbDevice) {
        UsbInterface destInterf = null;
        UsbEndpoint readPoint = null;
        UsbEndpoint writePoint = null;

        int interfCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfCount; i++) {
            UsbInterface interf = usbDevice.getInterface(i);
            if (interf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                destInterf = interf;

                int endpCount = interf.getEndpointCount();
                for (int j = 0; j < endpCount; j++) {
                    UsbEndpoint endp = interf.getEndpoint(j);
                    if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
                        writePoint = endp;
                    } else if (UsbConstants.USB_DIR_IN == endp.getDirection()) {
                        readPoint = endp;
                    }
                }
            }
        }

        // Both bulk directions are needed because sendCommand writes to the OUT endpoint and
        // recvData reads from the IN endpoint.
        if (destInterf == null || readPoint == null || writePoint == null) {
            return MASS_RET_ENDPOINT_NOT_FOUND;
        }

        UsbDeviceConnection devConnection = m_usbManager.openDevice(usbDevice);
        if (devConnection == null) {
            return MASS_RET_CONNECT_FAILED;
        }

        // The true argument forces the interface away from any kernel driver that holds it; on
        // failure the connection is closed before returning, so nothing stays open.
        boolean bRtn = devConnection.claimInterface(destInterf, true);
        if (bRtn == false) {
            devConnection.close();
            return MASS_RET_CLAIM_INTERFACE_ERROR;
        }

        m_listDeviceHandle.put(deviceName, new usbConnection(devConnection, destInterf, readPoint, writePoint));
        Log.v("com.galnoro.masslib",  "connectDevice: success");

        return MASS_RET_SUCCESS;
    }

    /**
     * An existing map entry returns success without checking that the device is still attached.
     * The device is found by comparing getDeviceName with deviceName, the same names that
     * enumDevice and getEnumResult report.
     */
    public int connectDevice(String deviceName) {

        if ((!m_bInitialized) || (deviceName == null)) {
            return MASS_RET_ARGUMENT_BAD;
        }

        usbConnection devConnection = m_listDeviceHandle.get(deviceName);
        if (devConnection != null) {
            //已经连接上了
            return MASS_RET_SUCCESS;
        }

        Map<String, UsbDevice> deviceMap = m_usbManager.getDeviceList();
        UsbDevice usbDevice = null;

        Iterator<Map.Entry<String, UsbDevice>> iterator = deviceMap.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, UsbDevice> entry = iterator.next();
            if (entry.getValue().getDeviceName().equals(deviceName)) {
                usbDevice = entry.getValue();
                break;
            }
        }

        if (usbDevice == null)
            return MASS_RET_DEV_NOT_FOUND;

        int ret;

        // The request is asynchronous and the receiver only logs the answer, so the caller must
        // call connectDevice again once permission is granted. The receiver stays registered until
        // an answer arrives.
        if (!m_usbManager.hasPermission(usbDevice)) {
            if (!m_bReceiverRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                m_context.registerReceiver(m_usbPermissionActionReceiver, filter);
                m_bReceiverRegistered = true;
            }
            PendingIntent permissionIntent = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            m_usbManager.requestPermission(usbDevice, permissionIntent);
            Log.v("com.galnoro.masslib",  "connectDevice: need permission");
            return MASS_RET_NEED_PERMISSION;
        } else {
            ret = doConnectDevice(deviceName, usbDevice);
        }

        return ret;
    }

    /**
     * The interface is released before the connection is closed, and removing the map entry also
     * drops any received data not yet taken by getRecvData.
     */
    public int disconnectDevice(String deviceName) {

        if ((!m_bInitialized) || (deviceName == null)) {
            return MASS_RET_ARGUMENT_BAD;
        }

        usbConnection devConnection = m_listDeviceHandle.get(deviceName);
        if (devConnection == null) {
            //已经断开了
            return MASS_RET_DEV_NOT_CONNECTED;
        }

        devConnection.m_devConnection.releaseInterface(devConnection.m_interf);
        devConnection.m_devConnection.close();

        m_listDeviceHandle.remove(deviceName);
        Log.v("com.galnoro.masslib",  "disconnectDevice: success");

        return MASS_RET_SUCCESS;
    }

    /**
     * Sends all of sendData over the OUT endpoint, with timeout 0 so each transfer waits until it
     * completes. Each pass copies the unsent bytes to the start of the buffer. For 31 bytes where
     * the first transfer returns 20, the second pass copies bytes 20 to 30 and sends 11. An empty
     * array still makes one zero-length transfer.
     */
    public int sendCommand(String deviceName, byte[] sendData) {

        if ((!m_bInitialized) || (deviceName == null) || (sendData == null)) {
            return MASS_RET_ARGUMENT_BAD;
        }

        usbConnection devConnection = m_listDeviceHandle.get(deviceName);
        if (devConnection == null) {
            //还没有连接
            return MASS_RET_DEV_NOT_CONNECTED;
        }

        ByteBuffer sendBuffer = ByteBuffer.allocate(sendData.length);

        int sendedLen = 0;
        do {
            // Resetting the position to 0 makes the position after put equal the number of bytes
            // this pass sends.
            sendBuffer.clear();
            sendBuffer.put(sendData, sendedLen, sendData.length - sendedLen);
            int iRtn = devConnection.m_devConnection.bulkTransfer(
                    devConnection.m_writePoint, sendBuffer.array(), sendBuffer.position(), 0);

            if (iRtn < 0) {
                return MASS_RET_SEND_CMD_FAILED;
            }

            sendedLen += iRtn;
        } while (sendedLen < sendData.length);

        return MASS_RET_SUCCESS;
    }

    /**
     * Blocks until exactly expectLength bytes have been read, then queues them as one array on the
     * connection. For 13 bytes where the first read returns 8, the next read asks for 5 and the
     * two pieces are joined in order. On a failed transfer nothing is queued and the partial data
     * is dropped.
     */
    public int recvData(String deviceName, int expectLength) {

        if ((!m_bInitialized) || (deviceName == null)) {
            return MASS_RET_ARGUMENT_BAD;
        }

        usbConnection devConnection = m_listDeviceHandle.get(deviceName);
        if (devConnection == null) {
            //还没有连接
            return MASS_RET_DEV_NOT_CONNECTED;
        }

        // ByteBuffer.allocate throws for a negative expectLength; a length of 0 still makes one
        // transfer and, if it does not fail, queues an empty array.
        ByteBuffer recvBuffer = ByteBuffer.allocate(expectLength);
        recvBuffer.clear();

        byte[] recvData = new byte[expectLength];
        int receivedLen = 0;

        do {
            int iRtn = devConnection.m_devConnection.bulkTransfer(
                    devConnection.m_readPoint, recvData, expectLength - receivedLen, 0);

            if (iRtn < 0) {
                return MASS_RET_RECV_CMD_FAILED;
            }

            // A zero-length read leaves receivedLen unchanged, so the loop simply asks again for
            // the same remaining count.
            if (iRtn > 0) {
                recvBuffer.put(recvData, 0, iRtn);
                receivedLen += iRtn;
            }
        } while (receivedLen < expectLength);

        // The queued array is the buffer's backing array, which by now holds all expectLength
        // bytes.
        devConnection.m_recvDataList.add(recvBuffer.array());

        return MASS_RET_SUCCESS;
    }

    /**
     * Returns the oldest queued read and removes it, so repeated calls return reads in the order
     * recvData completed them. It returns null when the utility is uninitialized, the name is null
     * or not connected, or the queue is empty.
     */
    public byte[] getRecvData(String deviceName) {
        byte[] bsRet = null;

        if ((!m_bInitialized) || (deviceName == null)) {
            return bsRet;
        }

        usbConnection devConnection = m_listDeviceHandle.get(deviceName);
        if (devConnection == null) {
            //还没有连接
            return bsRet;
        }

        // nothing received yet
        if (devConnection.m_recvDataList.isEmpty()) {
            return bsRet;
        }

        bsRet = devConnection.m_recvDataList.get(0);
        devConnection.m_recvDataList.remove(0);

        return bsRet;
    }

    /**
     * Per-device state created by doConnectDevice once its interface is claimed, and dropped by
     * disconnectDevice.
     */
    private class usbConnection {
        public UsbDeviceConnection m_devConnection;
        public UsbInterface m_interf;
        public UsbEndpoint m_readPoint;
        public UsbEndpoint m_writePoint;

        /**
         * Reads queued by recvData in completion order and taken from the front by getRecvData.
         */
        public ArrayList<byte[]> m_recvDataList;

        usbConnection(UsbDeviceConnection devConnection, UsbInterface interf, UsbEndpoint readPoint, UsbEndpoint writePoint) {
            m_devConnection = devConnection;
            m_interf = interf;
            m_readPoint = readPoint;
            m_writePoint = writePoint;

            m_recvDataList = new ArrayList<byte[]>(0);
        }
    }
}
