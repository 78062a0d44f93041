/*
 * Runs Bluetooth LE scans on its own looper thread: run() prepares a Looper and creates a
 * BlueToothScanHandler, and public calls from other threads only post START and STOP messages to
 * it. startScanDevice posts START plus a STOP delayed by the timeout. abortScan, an exact address
 * match or a scan failure replace that STOP with an immediate one. Scan callbacks filter and
 * deduplicate devices into two lists, which callers poll through isScanFinished, getScanResult and
 * getScanData. Public methods, callbacks and the handler all lock the runner object, so shared
 * state and lists change under one lock.
 */
package com.galnoro.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.ArrayList;

public class BlueToothScanRunner extends Thread {
    private static final int PROCESS_STARTED = 1;
    private static final int PROCESS_FINISH = 2;
    public static final int BLUETOOTH_MSG_SCAN_START = 0;
    public static final int BLUETOOTH_MSG_SCAN_STOP = 1;
    public static final int BLUETOOTH_MSG_TERMINATE_THREAD = 2;
    /**
     * Raw filter text, either "name" or "name####address"; startScanDevice splits it into the two
     * fields below.
     */
    private String m_strFilter;
    private String m_strDevNameFilter;
    private String m_strDevAddressFilter;
    private int m_scanStatus;//PROCESS_STARTED,PROCESS_FINISH
    /**
     * Stays false from startScanDevice until the handler processes START, so isScanFinished
     * reports busy in that gap even though m_scanStatus still says finished.
     */
    private boolean m_scanStatusValid;
    private int m_scanResult;//扫描的结果代码，
    private int m_iScanTimeout;
    private BluetoothAdapter m_btAdapter;
    private BluetoothLeScanner m_btScanner;
    /**
     * All distinct devices found in the current scan, used to drop repeats by address.
     */
    private ArrayList<BluetoothDevice> m_listDevice;
    /**
     * Devices found since the last getScanData call; getScanData hands them out and empties this
     * list.
     */
    private ArrayList<BluetoothDevice> m_listCurrentDevice;
    private Handler m_msgHandler;
    private Looper m_InnerLooper;
    /**
     * Poll interval in milliseconds while run() waits for its Looper.
     */
    private static final int BT_COMMUNICATE_LOOP_TIME = 20;    //间隔20ms
    //老款式的扫描回调函数
    private final BluetoothAdapter.LeScanCallback m_OldScanCallBack = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Locks the runner so list updates do not interleave with getScanData or the handler.
            synchronized (BlueToothScanRunner.this) {
                onDeviceScanned(device);
            }
        }
    };
    //新款式的扫描回调函数
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final ScanCallback m_ScanCallBack = new ScanCallback() {
        public void onScanResult(int callbackType, ScanResult result) {
            synchronized (BlueToothScanRunner.this) {
                onDeviceScanned(result.getDevice());
            }
        }

        public void onScanFailed(int errorCode) {
            synchronized (BlueToothScanRunner.this) {
                Log.v("com.galnoro.testapp", "errorCode: "+errorCode);
                if(errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED&&m_btAdapter!=null){//如果蓝牙异常，先关闭蓝牙再打开
                    // The timeout is captured now so the retried scan gets the same duration.
                    final int iTimeout = m_iScanTimeout;
                    m_btAdapter.disable();
                    new Thread(new Runnable(){
                        public void run() {
                            try{
                                // Drops the pending timeout so it cannot end the scan that is
                                // restarted after the adapter comes back on.
                                if(m_msgHandler.hasMessages(BLUETOOTH_MSG_SCAN_STOP))
                                {
                                    m_msgHandler.removeMessages(BLUETOOTH_MSG_SCAN_STOP);
                                }
                                // Polls every 200 ms until the adapter reports off, then again
                                // until it reports on, before reposting START and a fresh delayed
                                // STOP.
                                while(true)
                                {
                                    Log.v("com.galnoro.testapp", "wait for bluetooth stop");
                                    Thread.sleep(200);
                                    if(m_btAdapter.getState() == BluetoothAdapter.STATE_OFF)break;
                                }
                                m_btAdapter.enable();
                                while (true)
                                {
                                    Log.v("com.galnoro.testapp", "wait for bluetooth on");
                                    Thread.sleep(200);
                                    if(m_btAdapter.getState() == BluetoothAdapter.STATE_ON)break;
                                }
                                Message msg = m_msgHandler.obtainMessage();
                                msg.what = BLUETOOTH_MSG_SCAN_START;
                                msg.sendToTarget();
                                Message msgTimeout = m_msgHandler.obtainMessage();
                                msgTimeout.what = BLUETOOTH_MSG_SCAN_STOP;
                                m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);
                             }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                else {
                    // Any other error ends the scan at once with BT_RET_SCAN_FAILED, replacing the
                    // pending timeout.
                    m_msgHandler.removeMessages(BLUETOOTH_MSG_SCAN_STOP);
                    Message msg = m_msgHandler.obtainMessage();
                    msg.what = BLUETOOTH_MSG_SCAN_STOP;
                    msg.arg1 = BlueToothUtility.BT_RET_SCAN_FAILED;
                    msg.sendToTarget();
                }
            }
        }
    };
    /**
     * Returns BT_RET_THREAD_UNINIT until run() has created the handler, BT_RET_BUSY while a scan
     * is running, and BT_RET_ARGUMENT_BAD on API 21 and later when no LE scanner was given.
     */
    public synchronized int startScanDevice(String strFilter, int iTimeout) {
        int iRet = BlueToothUtility.BT_RET_SUCCESS;
        if(m_msgHandler == null) {
            iRet = BlueToothUtility.BT_RET_THREAD_UNINIT;
        }
        else if(!isScanFinished()) {
            iRet = BlueToothUtility.BT_RET_BUSY;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && m_btScanner == null) {
            iRet = BlueToothUtility.BT_RET_ARGUMENT_BAD;
        }
        else {
            m_strFilter = (strFilter == null)?"":strFilter;
            // Example: "tag####AA:BB:CC:DD:EE:FF" gives name part "tag" and address
            // "AA:BB:CC:DD:EE:FF"; without "####" the whole text is the name part. The name part
            // is lowercased for a case-insensitive contains test, while the address must match
            // exactly as written.
            int iOffset = m_strFilter.indexOf("####");
            if(iOffset != -1) {
                m_strDevAddressFilter = m_strFilter.substring(iOffset + 4);
                m_strDevNameFilter = m_strFilter.substring(0, iOffset).toLowerCase();
            }
            else {
                m_strDevAddressFilter = null;
                m_strDevNameFilter = m_strFilter.toLowerCase();
            }
            // Marks the status stale so a poll made before the handler runs START sees the scan as
            // not finished.
            m_scanStatusValid = false;
            m_iScanTimeout = iTimeout;
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BlueToothScanRunner.BLUETOOTH_MSG_SCAN_START;
            msg.sendToTarget();
            Message msgTimeout = m_msgHandler.obtainMessage();
            msgTimeout.what = BlueToothScanRunner.BLUETOOTH_MSG_SCAN_STOP;
            // The timeout STOP leaves arg1 unset, so Message supplies 0 as the result code.
            m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);
            // Set after posting. The handler locks this same object, so it cannot run START or
            // STOP until this method returns.
            m_scanResult = BlueToothUtility.BT_RET_WAITING;
        }
        return iRet;
    }
    /**
     * Handles messages on the runner's looper thread while holding the lock passed in, which run()
     * sets to the runner itself.
     */
    public class BlueToothScanHandler extends Handler
    {
        private Object m_objLock;
        BlueToothScanHandler(Looper looper, Object objLock)
        {
            super(looper);
            m_objLock = objLock;
        }
        public void handleMessage(Message msg){
            synchronized (m_objLock) {
                switch (msg.what) {
                    case BLUETOOTH_MSG_SCAN_START:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_START");
                        m_scanStatusValid = true;
                        m_scanStatus = PROCESS_STARTED;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//安卓5.0以上用的新接口
                            if (m_btScanner != null) {
                                // Clearing both lists starts a fresh scan: devices from an earlier
                                // scan can be reported again, and stale pending ones are dropped.
                                m_listDevice.clear();
                                m_listCurrentDevice.clear();
                                try{
                                    m_btScanner.startScan(m_ScanCallBack);
                                }
                                catch (Exception e) {
                                    Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_START: " + e.toString());
                                    // If starting fails, the timeout STOP is swapped for an
                                    // immediate one carrying BT_RET_SCAN_FAILED.
                                    m_msgHandler.removeMessages(BLUETOOTH_MSG_SCAN_STOP);
                                    Message msgStop = m_msgHandler.obtainMessage();
                                    msgStop.what = BLUETOOTH_MSG_SCAN_STOP;
                                    msgStop.arg1 = BlueToothUtility.BT_RET_SCAN_FAILED;
                                    msgStop.sendToTarget();
                                }
                            }
                        }
                        else //老款式接口
                        {
                            m_listDevice.clear();
                            m_listCurrentDevice.clear();
                            try {
                                m_btAdapter.startLeScan(m_OldScanCallBack);
                            }
                            catch (Exception e)
                            {
                                Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_START: " + e.toString());
                                m_msgHandler.removeMessages(BLUETOOTH_MSG_SCAN_STOP);
                                Message msgStop = m_msgHandler.obtainMessage();
                                msgStop.what = BLUETOOTH_MSG_SCAN_STOP;
                                msgStop.arg1 = BlueToothUtility.BT_RET_SCAN_FAILED;
                                msgStop.sendToTarget();
                            }
                        }
                        break;
                    case BLUETOOTH_MSG_SCAN_STOP:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_STOP: " + msg.arg1);
                        try{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                m_btScanner.stopScan(m_ScanCallBack);
                            }
                            else
                            {
                                m_btAdapter.stopLeScan(m_OldScanCallBack);
                            }
                            // The result is the STOP message's arg1: 0 after a timeout,
                            // BT_RET_SUCCESS after an abort or an address match, and
                            // BT_RET_SCAN_FAILED after a failure.
                            m_scanResult = msg.arg1;
                            m_scanStatus = PROCESS_FINISH;
                            m_scanStatusValid = true;
                        }
                        catch (Exception e)
                        {
                            Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_STOP Exception: " + e.toString());
                            Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SCAN_STOP Exception: " + BlueToothUtility.BT_RET_SCAN_FAILED);
                            // If stopping throws, the scan still counts as finished but is
                            // reported as failed.
                            m_scanResult = BlueToothUtility.BT_RET_SCAN_FAILED;
                            m_scanStatus = PROCESS_FINISH;
                            m_scanStatusValid = true;
                        }
                        break;
                    case BLUETOOTH_MSG_TERMINATE_THREAD:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_TERMINATE_THREAD");
                        // quitSafely lets messages that are already due run and drops delayed
                        // ones, such as a pending timeout STOP; run() then returns.
                        m_InnerLooper.quitSafely();
                        break;
                }
            }
        }
    }

    /**
     * Starts in the finished state so the first startScanDevice is accepted; the handler is
     * created later by run().
     */
    BlueToothScanRunner(BluetoothAdapter btAdapter, BluetoothLeScanner btScanner) {
        super();
        m_btAdapter = btAdapter;
        m_btScanner = btScanner;
        m_strFilter = "";
        m_scanStatus = PROCESS_FINISH;
        m_scanStatusValid = true;
        m_scanResult = 1;
        m_msgHandler = null;
        m_InnerLooper = null;
        m_listDevice = new ArrayList<BluetoothDevice>(0);
        m_listCurrentDevice = new ArrayList<BluetoothDevice>(0);
    }
    public synchronized boolean isScanFinished() {
        boolean bRet = false;
        if(m_scanStatusValid&&m_scanStatus == PROCESS_FINISH) {
            bRet = true;
        }
        return bRet;
    }
    public  synchronized int getScanResult() {
        // Gives BT_RET_WAITING while a scan runs or while START has not been handled yet.
        int iRet = BlueToothUtility.BT_RET_WAITING;
        if(isScanFinished()) {
            iRet = m_scanResult;
        }
        return  iRet;
    }
    public synchronized ArrayList<BluetoothDevice> getScanData() {
        // Returns null, not an empty list, when nothing new was found; otherwise it returns a copy
        // and clears the pending list, so each device is handed out once.
        ArrayList<BluetoothDevice> listRet = null;
        if(m_listCurrentDevice!=null&&!m_listCurrentDevice.isEmpty())
        {
            listRet = new ArrayList<BluetoothDevice>(m_listCurrentDevice);
            m_listCurrentDevice.clear();
        }
        return listRet;
    }
    public synchronized int abortScan() {
        int iRet = BlueToothUtility.BT_RET_SUCCESS;
        if(m_msgHandler == null) {
            iRet = BlueToothUtility.BT_RET_THREAD_UNINIT;
        }
        else if(!isScanFinished()) {//如果扫描没结束，直接通知停止扫描
            // Removes any pending timeout so only this STOP, carrying BT_RET_SUCCESS, ends the
            // scan; nothing is posted when no scan is running.
            if(m_msgHandler.hasMessages(BLUETOOTH_MSG_SCAN_STOP))
            {
                m_msgHandler.removeMessages(BLUETOOTH_MSG_SCAN_STOP);
            }
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BlueToothScanRunner.BLUETOOTH_MSG_SCAN_STOP;
            msg.arg1 = BlueToothUtility.BT_RET_SUCCESS;
            msg.sendToTarget();
        }
        return  iRet;
    }
    private void onDeviceScanned(BluetoothDevice device) {
        //当设置了蓝牙单个过滤条件，且不符合条件或者设置了mac地址精准过滤，且与精准地址不符合，直接忽略不在列表中
        if(!m_strDevNameFilter.equals("")
                &&(device.getName()==null||!device.getName().toLowerCase().contains(m_strDevNameFilter))
                ||m_strDevAddressFilter!=null&&!m_strDevAddressFilter.equals(device.getAddress())){
            // && binds before ||. A device is dropped when a name part is set and its name is null
            // or lacks the name part, or when an address part is set and differs. So a device
            // without a name is kept under an address-only filter.
            return;
        }
        Log.v("com.galnoro.testapp" ,"onScanResult: "+ device.getName()+"####"+device.getAddress());
        //如果蓝牙设备列表已经有了，不添加，不通知回调函数
        for (BluetoothDevice btDevice :  m_listDevice) {
            if(btDevice.getAddress().equals(device.getAddress())){
                return;
            }
        }
        m_listDevice.add(device);
        m_listCurrentDevice.add(device);
        //添加过后扫到mac地址已经等于用户输入的精准地址，要直接通知停止扫描
        if(m_strDevAddressFilter!=null){
            if(m_msgHandler.hasMessages(BlueToothScanRunner.BLUETOOTH_MSG_SCAN_STOP))
            {
                m_msgHandler.removeMessages(BlueToothScanRunner.BLUETOOTH_MSG_SCAN_STOP);
            }
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BlueToothScanRunner.BLUETOOTH_MSG_SCAN_STOP;
            msg.arg1 = BlueToothUtility.BT_RET_SUCCESS;
            msg.sendToTarget();
        }
    }

    public void run() {
        // Looper.prepare binds a Looper to this thread; the loop below waits until myLooper
        // returns it.
        Looper.prepare();
        if(m_InnerLooper == null) {
            while (m_InnerLooper == null) {
                try {
                    Thread.sleep(BT_COMMUNICATE_LOOP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_InnerLooper = Looper.myLooper();
            }
        }
        // Created under the lock so startScanDevice and abortScan see either null or a ready
        // handler.
        synchronized (this) {
            m_msgHandler = new BlueToothScanHandler(m_InnerLooper, BlueToothScanRunner.this);
        }
        // Blocks here processing messages until BLUETOOTH_MSG_TERMINATE_THREAD quits the looper.
        Looper.loop();
    }
}
