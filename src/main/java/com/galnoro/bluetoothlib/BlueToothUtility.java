/*
 * Wraps Android Bluetooth LE behind one process-wide instance whose methods return integer status
 * codes, which getErrorString turns into text. initUtility has to succeed before scanning,
 * connecting or data transfer. It gets the adapter, turns it on if needed, starts a single scan
 * worker thread, and creates the device list, the per-address runner map and the received-data map
 * that the other methods read. enumDevice drives the scan worker and gathers the devices it finds.
 * connectDevice creates or reuses one BlueToothRunner per address and stores it only after a
 * successful connect. sendCommand, recvData, sendAndRecvCommand and disconnectDevice each hand a
 * request to that runner, check it every BT_LOOP_INTERVAL ms until it reports finished, and then
 * read its result.
 */
package com.galnoro.bluetoothlib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galnoro.common.CommonUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Device strings handed out by this class have the form name####address. Every method that takes
 * an address strips everything up to and including the first #### before using it, so callers may
 * pass either the bare address or the full string.
 */
public class BlueToothUtility {

    /**
     * API error code
     */
    public static final int BT_RET_SUCCESS = 0;
    /**
     * Codes 0 to 14 each have a text in getErrorString; any other value maps to "unknown error
     * code".
     */
    public static final int BT_RET_UNKNOWN_ERR = 1;
    public static final int BT_RET_TIMEOUT = 2;
    public static final int BT_RET_WAITING = 3;
    public static final int BT_RET_BUSY = 4;
    public static final int BT_RET_ARGUMENT_BAD = 5;
    public static final int BT_RET_THREAD_UNINIT = 6;
    public static final int BT_RET_DEV_DISCONNECTED = 7;
    public static final int BT_RET_DEV_ALREADY_CONNECTED = 8;
    public static final int BT_RET_DISCOVER_FAILED = 9;
    public static final int BT_RET_SEND_CMD_FAILED = 10;
    public static final int BT_RET_RECV_CMD_DATA_INVALID = 11;
    public static final int BT_RET_SCAN_FAILED = 12;
    public static final int BT_RET_UTIL_UNINIT = 13;
    public static final int BT_RET_PERMISSION_ERR = 14;

    /**
     * Poll period in milliseconds for every wait loop here. A timeout divided by it gives a loop
     * count, e.g. BT_ENABLE_TIMEOUT 10000 / 100 = at most 100 checks of the adapter state.
     */
    private static final int BT_LOOP_INTERVAL = 100;

    /**
     * Milliseconds. BT_ENABLE_TIMEOUT bounds the wait in initUtility; the connect, communicate and
     * disconnect values are handed to the runner thread, and BT_SCAN_TIMEOUT is the default scan
     * length.
     */
    private static final int BT_ENABLE_TIMEOUT = 10000;
    private static final int BT_CONNECT_TIMEOUT = 15000;
    private static final int BT_COMMUNICATE_TIMEOUT = 6000;
    private static final int BT_DISCONNECT_TIMEOUT = 6000;
    private static final int BT_SCAN_TIMEOUT = 10000;
    private static final int BT_SCAN_SHORT_TIMEOUT = 5000;

    /**
     * Passed together on every connect: one service plus separate read and write characteristics.
     */
    public static final String BT_COMMUNICATE_SERVICE_UUID = "6e4000f1-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BT_COMMUNICATE_READ_UUID = "6e4000f3-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String BT_COMMUNICATE_WRITE_UUID = "6e4000f2-b5a3-f393-e0a9-e50e24dcca9e";

    private static BlueToothUtility m_selfObject = null;
    /**
     * Set only at the very end of a fully successful initUtility. A failed init leaves it false,
     * so a later call starts again from the top.
     */
    private boolean m_bInitialized = false;

    private BluetoothManager m_btManager = null;
    private BluetoothAdapter m_btAdapter = null;
    private BluetoothLeScanner m_btScanner = null;
    /**
     * Single scan worker created in initUtility; all enumDevice and abortEnumDevice calls go
     * through it, and nothing in this class stops it.
     */
    private BlueToothScanRunner m_btScanThread = null;
    /**
     * Scan length in ms passed to each startScanDevice. setScanTimeout changes it for later
     * enumerations only and does no range check.
     */
    private int m_scanTimeout = BT_SCAN_TIMEOUT;

    private Context m_context = null;

    /**
     * Devices from the latest enumDevice. The list is cleared when a new scan is accepted and is
     * read by getEnumResult and getDeviceAddress.
     */
    private  ArrayList<BluetoothDevice> m_listDevice = null;
    /**
     * Keyed by bare address with no #### prefix. An entry is added only after a successful connect
     * and removed on a successful disconnect, or when its thread is found terminated.
     */
    private Map<String, BlueToothRunner> m_listDeviceThread = null;
    /**
     * Latest received bytes per bare address. Each successful receive replaces the earlier entry,
     * and getRecvData reads it without removing it.
     */
    private Map<String, byte[]> m_listDeviceRecvData = null;

    /**
     * Pure lookup with no instance state, so it works before initUtility. For example, 7 gives
     * "device disconnected", while 99 falls to default and keeps "unknown error code".
     */
    public static String getErrorString(int errCode){
        String strErrorString = "unknown error code";
        switch (errCode)
        {
            case BT_RET_SUCCESS:
                strErrorString = "success";
                break;
            case BT_RET_UNKNOWN_ERR:
                strErrorString = "unknown error";
                break;
            case BT_RET_TIMEOUT:
                strErrorString = "timeout";
                break;
            case BT_RET_WAITING:
                strErrorString = "waiting";
                break;
            case BT_RET_BUSY:
                strErrorString = "device busy";
                break;
            case BT_RET_ARGUMENT_BAD:
                strErrorString = "argument bad";
                break;
            case BT_RET_THREAD_UNINIT:
                strErrorString = "thread not initialized";
                break;
            case BT_RET_DEV_DISCONNECTED:
                strErrorString = "device disconnected";
                break;
            case BT_RET_DEV_ALREADY_CONNECTED:
                strErrorString = "device already connected";
                break;
            case BT_RET_DISCOVER_FAILED:
                strErrorString = "device discover failed";
                break;
            case BT_RET_SEND_CMD_FAILED:
                strErrorString = "send command failed";
                break;
            case BT_RET_RECV_CMD_DATA_INVALID:
                strErrorString = "received data invalid";
                break;
            case BT_RET_SCAN_FAILED:
                strErrorString = "scan failed";
                break;
            case BT_RET_UTIL_UNINIT:
                strErrorString = "utility component not initialized";
                break;
            case BT_RET_PERMISSION_ERR:
                strErrorString = "BlueTooth permission error";
                break;
            default:
                break;
        }


        return strErrorString;
    }

    /**
     * Returns the same object on every call after the first, and nothing resets it, so the
     * initialized state and the maps last for the process.
     */
    public static BlueToothUtility getInstance(){
        if(null == m_selfObject)
        {
            m_selfObject = new BlueToothUtility();
        }

        return m_selfObject;
    }

    public boolean getInitState(){
        return m_bInitialized;
    }

    public void setScanTimeout(int scanTimeout){
        m_scanTimeout = scanTimeout;
    }

    /**
     * Each step runs inside do/while(false), so a failure breaks out with its own code. Fields
     * assigned before the failure stay set, but m_bInitialized stays false. Once initialized,
     * later calls return BT_RET_SUCCESS at once and ignore the new context.
     */
    @SuppressLint("NewApi")
    public int initUtility(Context context){
        int iRtn = BT_RET_SUCCESS;

        do {
            if(true == m_bInitialized){
                break;
            }

            if(null == context)
            {
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            // Kept for connectDevice, which passes it to each runner's startConnect.
            m_context = context;

            m_btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            if(null == m_btManager)
            {
                iRtn = BT_RET_UNKNOWN_ERR;
                break;
            }

            m_btAdapter = m_btManager.getAdapter();
            if(null == m_btAdapter)
            {
                iRtn = BT_RET_UNKNOWN_ERR;
                break;
            }

            // enable() is only tried when the adapter is off, and a false return from it is
            // reported as BT_RET_PERMISSION_ERR.
            if((false == m_btAdapter.isEnabled()) && (false == m_btAdapter.enable())) {
                iRtn = BT_RET_PERMISSION_ERR;
                break;
            }
            // enable() only starts turning the adapter on, and the LE scanner below exists only
            // once it is on, so this waits for that up to BT_ENABLE_TIMEOUT.
            for(int i = 0; (i < BT_ENABLE_TIMEOUT / BT_LOOP_INTERVAL) && (BluetoothAdapter.STATE_ON != m_btAdapter.getState()); i ++){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // getBluetoothLeScanner exists from API 21. Below that, the scan runner is built with
            // the adapter and a null scanner.
            if(Build.VERSION.SDK_INT >= 21) {
                m_btScanner = m_btAdapter.getBluetoothLeScanner();
                if(null == m_btScanner)
                {
                    iRtn = BT_RET_UNKNOWN_ERR;
                    break;
                }
            }
            else{
                m_btScanner = null;
            }

            m_btScanThread = new BlueToothScanRunner(m_btAdapter, m_btScanner);
            m_btScanThread.start();

            m_listDevice = new ArrayList<>();
            m_listDeviceThread = new HashMap<>();
            m_listDeviceRecvData = new HashMap<>();
            m_bInitialized = true;
        } while(false);

        return iRtn;
    }

    /**
     * Blocks the caller until the scan runner reports finished. Found devices arrive in batches
     * through getScanData; each batch is appended to m_listDevice and, when a callback is given,
     * reported as name####address strings with devType repeated once per device.
     */
    public int enumDevice(String strFilter, int devType, CommonUtility.enumCallback callback){
        int iRtn = BT_RET_SUCCESS;

        do {
            if(!m_bInitialized){
                iRtn = BT_RET_UTIL_UNINIT;
                break;
            }

            // A null filter becomes empty so the scan runner always receives a string.
            if(null == strFilter){
                strFilter = "";
            }

            // The request is repeated for as long as the worker answers BT_RET_THREAD_UNINIT
            // ("thread not initialized"). Any other code ends the loop, and a non-success code is
            // returned before the device list is cleared.
            do {
                iRtn = m_btScanThread.startScanDevice(strFilter, m_scanTimeout);
            }while(iRtn == BT_RET_THREAD_UNINIT);
            if(iRtn != BT_RET_SUCCESS){
                break;
            }

            m_listDevice.clear();
            // Drains batches while the scan runs; a null batch is skipped. The loop has no sleep,
            // so it re-checks immediately.
            while(!m_btScanThread.isScanFinished()) {
                ArrayList<BluetoothDevice> devList = m_btScanThread.getScanData();
                if(null != devList){
                    m_listDevice.addAll(devList);
                    if(null != callback){
                        int[] devTypes = new int[devList.size()];
                        Arrays.fill(devTypes, devType);
                        callback.discoverDevice(getStringsFromDeviceList(devList), devTypes);
                    }
                }
            }
            ArrayList<BluetoothDevice> devList = m_btScanThread.getScanData();//get last part of scaned data
            if(null != devList){
                m_listDevice.addAll(devList);
                if(null != callback){
                    int[] devTypes = new int[devList.size()];
                    Arrays.fill(devTypes, devType);
                    callback.discoverDevice(getStringsFromDeviceList(devList), devTypes);
                }
            }

            // The runner's overall scan result is returned, so a non-success code may come back
            // even though m_listDevice already holds devices.
            iRtn = m_btScanThread.getScanResult();
        } while(false);

        return iRtn;
    }

    /**
     * The same blocking scan without progress reports; read the devices afterwards through
     * getEnumResult.
     */
    public int enumDevice(String strFilter, int devType){
        return enumDevice(strFilter, devType, null);
    }

    /**
     * Formats the devices from the latest enumDevice, in the order their batches arrived.
     */
    public String[] getEnumResult(){
        return getStringsFromDeviceList(m_listDevice);
    }

    /**
     * Returns the worker's status for the abort request, repeating it while the worker answers
     * BT_RET_THREAD_UNINIT, like enumDevice.
     */
    public int abortEnumDevice(){
        int iRtn = BT_RET_SUCCESS;

        do {
            if(!m_bInitialized){
                iRtn = BT_RET_UTIL_UNINIT;
                break;
            }

            do {
                iRtn = m_btScanThread.abortScan();
            }while(iRtn == BT_RET_THREAD_UNINIT);
        } while(false);

        return iRtn;
    }

    /**
     * For example, a device named Sensor at 00:11:22:33:44:55 gives "Sensor####00:11:22:33:44:55".
     * When getName returns null, string concatenation writes "null" before the ####.
     */
    private String[] getStringsFromDeviceList(ArrayList<BluetoothDevice> listDevice){
        String[] devNames = new String[listDevice.size()];
        for(int i = 0; i < listDevice.size(); i ++)
        {
            devNames[i] = listDevice.get(i).getName() + "####" + listDevice.get(i).getAddress();
        }
        return devNames;
    }

    /**
     * Linear search by exact name over the last enumeration. When several devices share the name,
     * the last match wins. No match, or a null name, returns the empty string.
     */
    public String getDeviceAddress(String deviceName){
        String deviceAddress = "";
        do {
            if(null == deviceName){
                deviceAddress = "";
                break;
            }

            for(BluetoothDevice btDevice : m_listDevice){
                if(deviceName.equals(btDevice.getName())){
                    deviceAddress = btDevice.getAddress();
                }
            }
        } while(false);

        return deviceAddress;
    }

    /**
     * Blocks until the runner reports the connect finished, with BT_CONNECT_TIMEOUT handed to the
     * runner. Before initUtility this returns BT_RET_ARGUMENT_BAD rather than BT_RET_UTIL_UNINIT.
     */
    public int connectDevice(String deviceAddress, CommonUtility.heartBeatCallback hbCallback){
        int iRtn = BT_RET_SUCCESS;

        do {
            if((!m_bInitialized) || (null == deviceAddress)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            // Keeps the text after the first ####, e.g. "Sensor####00:11:22:33:44:55" becomes
            // "00:11:22:33:44:55". This bare form is the map key used everywhere below.
            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            // checkBluetoothAddress accepts only the XX:XX:XX:XX:XX:XX form with upper-case hex,
            // so a lower-case address is rejected here.
            if(!BluetoothAdapter.checkBluetoothAddress(deviceAddress)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            BluetoothDevice destDevice = m_btAdapter.getRemoteDevice(deviceAddress);
            if(null == destDevice)
            {
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            boolean bNewThread = false;
            // A stored runner that has not terminated is reused, so a connect on a live address
            // goes through the existing thread with its existing heartbeat callback. hbCallback is
            // applied only when a new thread is created.
            BlueToothRunner btThread = m_listDeviceThread.get(deviceAddress);
            if((null == btThread) || (btThread.getState() == Thread.State.TERMINATED)){
                btThread = new BlueToothRunner();
                bNewThread = true;
                btThread.setHeartBeatCallback(hbCallback);
                btThread.start();
                // The new thread must have started before startConnect is called (once started it
                // may already wait in its looper, so RUNNABLE is not awaited). The retry loop
                // below also covers the case where it reports BT_RET_THREAD_UNINIT.
                while (btThread.getState() == Thread.State.NEW) {
                    try {
                        Thread.sleep(BT_LOOP_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }


            // As in enumDevice, the start is retried while the runner answers
            // BT_RET_THREAD_UNINIT.
            do {
                iRtn = btThread.startConnect(m_context,
                        destDevice,
                        BT_COMMUNICATE_SERVICE_UUID,
                        BT_COMMUNICATE_READ_UUID,
                        BT_COMMUNICATE_WRITE_UUID,
                        BT_CONNECT_TIMEOUT);
            }while(iRtn == BT_RET_THREAD_UNINIT);
            // Only an accepted start is polled; a refusal code from startConnect is returned as it
            // is.
            if(iRtn == BT_RET_SUCCESS)
            {
                while(!btThread.isConnectFinished()){
                    try {
                        Thread.sleep(BT_LOOP_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                iRtn = btThread.getConnectResult();
            }

            // A new runner that failed is never stored in the map, so the next connectDevice call
            // builds a fresh one. A runner already in the map is kept, with its link as it was.
            if(iRtn != BT_RET_SUCCESS)
            {
                //terminate the new thread if connect not succeed
                //wait thread terminate, so we can start a new connect
                if(bNewThread) {
                    btThread.terminateThread();
                    while (btThread.getState() != Thread.State.TERMINATED) {
                        try {
                            Thread.sleep(BT_LOOP_INTERVAL);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            // Stored under the bare address, and only after success.
            m_listDeviceThread.put(deviceAddress, btThread);
        }while(false);

        return iRtn;
    }

    /**
     * Asks the runner to disconnect, waits for that to finish, then stops the thread and waits for
     * it to end before reading the disconnect result. If startDisconnect refuses, the thread keeps
     * running and stays stored.
     */
    public int disconnectDevice(String deviceAddress){
        int iRtn = BT_RET_SUCCESS;

        do {
            Log.v("com.galnoro.testapp", "Enter disconnectDevice");
            if((!m_bInitialized) || (null == deviceAddress)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            BlueToothRunner btThread = m_listDeviceThread.get(deviceAddress);
            // An unknown address, or one whose runner already ended, gives BT_RET_DEV_DISCONNECTED
            // and drops any stale entry. The same check guards sendCommand, recvData and
            // sendAndRecvCommand.
            if((null == btThread) || (btThread.getState() == Thread.State.TERMINATED)){
                iRtn = BT_RET_DEV_DISCONNECTED;
                m_listDeviceThread.remove(deviceAddress);
                break;
            }

            iRtn = btThread.startDisconnect(BT_DISCONNECT_TIMEOUT);
            if(iRtn != BT_RET_SUCCESS){
                Log.v("com.galnoro.testapp", "Leave disconnectDevice, startDisconnect");
                break;
            }

            while(!btThread.isDisconnectFinished()){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                    Log.v("com.galnoro.testapp", "In disconnectDevice, Loop1");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After a failed disconnect result, the entry stays in the map but holds a terminated
            // thread. The next call on that address treats it as disconnected and removes it.
            btThread.terminateThread();
            while (btThread.getState() != Thread.State.TERMINATED) {
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                    Log.v("com.galnoro.testapp", "In disconnectDevice, Loop2");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            iRtn = btThread.getDisconnectResult();
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            m_listDeviceThread.remove(deviceAddress);

            Log.v("com.galnoro.testapp", "Leave disconnectDevice");
        }while(false);

        return iRtn;
    }

    /**
     * Sends one buffer on the given channel and waits for the runner's send result. Nothing is
     * read back, and m_listDeviceRecvData is not touched.
     */
    public int sendCommand(String deviceAddress, byte[] sendData, byte channelID){
        int iRtn = BT_RET_SUCCESS;

        do {
            if((!m_bInitialized) || (null == deviceAddress) || (null == sendData)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            BlueToothRunner btThread = m_listDeviceThread.get(deviceAddress);
            if((null == btThread) || (btThread.getState() == Thread.State.TERMINATED)){
                iRtn = BT_RET_DEV_DISCONNECTED;
                m_listDeviceThread.remove(deviceAddress);
                break;
            }

            iRtn = btThread.startSendCommand(sendData, channelID, BT_COMMUNICATE_TIMEOUT);
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            while(!btThread.isSendCommandFinished()){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            iRtn = btThread.getSendCommandResult();
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }
        } while(false);

        return iRtn;
    }

    /**
     * Waits for one receive on the runner and stores the bytes under the bare address; getRecvData
     * fetches them later. A success status with null data is turned into BT_RET_BUSY and leaves
     * the earlier stored data in place.
     */
    public int recvData(String deviceAddress){
        int iRtn = BT_RET_SUCCESS;

        do {
            if((!m_bInitialized) || (null == deviceAddress)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            BlueToothRunner btThread = m_listDeviceThread.get(deviceAddress);
            if((null == btThread) || (btThread.getState() == Thread.State.TERMINATED)){
                iRtn = BT_RET_DEV_DISCONNECTED;
                m_listDeviceThread.remove(deviceAddress);
                break;
            }

            iRtn = btThread.startReceiveCommand(BT_COMMUNICATE_TIMEOUT);
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            while(!btThread.isReceiveCommandFinished()){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            iRtn = btThread.getReceiveCommandResult();
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            byte[] recvData = btThread.getReceivedData();
            if(null == recvData){
                iRtn = BT_RET_BUSY;
                break;
            }

            // Replaces any earlier data for this address, so the map holds only the newest reply.
            m_listDeviceRecvData.remove(deviceAddress);
            m_listDeviceRecvData.put(deviceAddress, recvData);
        } while(false);

        return iRtn;
    }

    /**
     * Runs the steps of sendCommand followed by those of recvData, and is synchronized on the
     * instance so two callers of this method cannot interleave one send with another's receive.
     * The lock covers only this method, not sendCommand or recvData.
     */
    synchronized public int sendAndRecvCommand(String deviceAddress, byte[] sendData, byte channelID){
        int iRtn = BT_RET_SUCCESS;

        do {
            if((!m_bInitialized) || (null == deviceAddress) || (null == sendData)){
                iRtn = BT_RET_ARGUMENT_BAD;
                break;
            }

            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            BlueToothRunner btThread = m_listDeviceThread.get(deviceAddress);
            if((null == btThread) || (btThread.getState() == Thread.State.TERMINATED)){
                iRtn = BT_RET_DEV_DISCONNECTED;
                m_listDeviceThread.remove(deviceAddress);
                break;
            }

            iRtn = btThread.startSendCommand(sendData, channelID, BT_COMMUNICATE_TIMEOUT);
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            while(!btThread.isSendCommandFinished()){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            iRtn = btThread.getSendCommandResult();
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            // The receive starts only after the send reports success, so a failed send returns its
            // code and no reply is awaited.
            iRtn = btThread.startReceiveCommand(BT_COMMUNICATE_TIMEOUT);
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            while(!btThread.isReceiveCommandFinished()){
                try {
                    Thread.sleep(BT_LOOP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            iRtn = btThread.getReceiveCommandResult();
            if(iRtn != BT_RET_SUCCESS)
            {
                break;
            }

            byte[] recvData = btThread.getReceivedData();
            if(null == recvData){
                iRtn = BT_RET_BUSY;
                break;
            }

            m_listDeviceRecvData.remove(deviceAddress);
            m_listDeviceRecvData.put(deviceAddress, recvData);
        } while(false);

        return iRtn;
    }

    /**
     * Returns the last stored reply without clearing it, so repeated calls give the same array. It
     * returns null before initUtility, for a null address, or when nothing has been received for
     * that address.
     */
    public byte[] getRecvData(String deviceAddress){
        byte[] recvData = null;

        do {
            if((!m_bInitialized) || (null == deviceAddress)){
                break;
            }

            int iOffset = deviceAddress.indexOf("####");
            if(-1 != iOffset){
                deviceAddress = deviceAddress.substring(iOffset+4);
            }

            recvData = m_listDeviceRecvData.get(deviceAddress);
            Log.v("com.galnoro.testapp", "getRecvData: "+CommonUtility.byte2hex(recvData));
        } while(false);

        return recvData;
    }
}
