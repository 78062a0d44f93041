/*
 * Runs BLE GATT work on its own looper thread, with locking so each update and read of shared
 * state is one critical section. Each public start method checks the runner state. It then posts a
 * START message and a delayed TIMEOUT message to the handler. The handler, together with the GATT
 * callbacks that the system calls on other threads, later posts the matching STOP message with the
 * result in arg1. Callers poll the isXxxFinished and getXxxResult pairs. The runner's synchronized
 * methods, the handler and every GATT callback lock the same runner instance. After a successful
 * connect, a heartbeat check every 6000 ms disconnects when no notification arrived. Notifications
 * are rebuilt into packets that getReceivedData hands out in order.
 */
package com.galnoro.bluetoothlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galnoro.common.CommonUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// BlueToothRunner在独立线程中通过消息处理蓝牙BLE的连接，断开，发送命令，接收命令等过程，
// 每个过程的运行状态(status),结果(result)和结果合法标志(valid)分开保存，
// 更新与读取结果在同一个临界区中，全部公用函数都进行加锁处理
public class BlueToothRunner extends Thread {
    // 线程处理过程状态: 开始和结束
    private static final int PROCESS_STARTED  = 0;
    /**
     * FINISH is also the starting state of every process, so a fresh runner is not reported busy.
     */
    private static final int PROCESS_FINISH   = 1;

    // 消息
    public static final int BLUETOOTH_MSG_CONNECT_START     = 0;
    /**
     * START codes are posted by the public start methods. STOP codes are posted by the handler or
     * the GATT callbacks, with the process result in arg1.
     */
    public static final int BLUETOOTH_MSG_CONNECT_STOP      = 1;
    public static final int BLUETOOTH_MSG_DISCONNECT_START  = 2;
    public static final int BLUETOOTH_MSG_DISCONNECT_STOP   = 3;
    public static final int BLUETOOTH_MSG_SEND_CMD_START    = 4;
    public static final int BLUETOOTH_MSG_SEND_CMD_STOP     = 5;
    public static final int BLUETOOTH_MSG_RECV_CMD_START    = 6;
    public static final int BLUETOOTH_MSG_RECV_CMD_STOP     = 7;
    public static final int BLUETOOTH_MSG_HEART_BEAT_CHECK  = 8;
    public static final int BLUETOOTH_MSG_TERMINATE_THREAD  = 9;

    /**
     * One code serves all four processes. When it fires, it ends whichever processes are still
     * STARTED, and each STOP handler clears every pending TIMEOUT by this code.
     */
    public static final int BLUETOOTH_MSG_TIMEOUT           = -1;

    // BLE命令包的传输单元为20 bytes
    private static final int BT_COMMUNICATE_UNIT_LEN = 20;

    // BLE命令包之间的传输间隔(ms)
    private static final int BT_COMMUNICATE_LOOP_TIME = 10;

    // 连接成功后到发现服务前的等待时间(ms)
    private static final int BT_CONNECT_GAP_TIME = 600;

    // 连接处理完毕后的稳定时间(ms)
    private static final int BT_CONNECT_FINAL_TIME = 1000;

    // 心跳检测间隔(ms)
    private static final int BT_HEART_BEAT_CHECK_TIME = 6000;

    // 通知配置描述符(Client Characteristic Configuration)的UUID
    private static final UUID BT_CLIENT_CHARACT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // 连接蓝牙设备需要的参数: context，蓝牙设备，UUID
    public static class ConnectParameter {
        /**
         * Built only inside startConnect. The handler and the GATT callbacks read it later to get
         * the device, the service and the two characteristics.
         */
        private Context m_context;
        private BluetoothDevice m_btDevice;
        private UUID m_btCommServiceUUID;
        private UUID m_btReadCharactUUID;
        private UUID m_btWriteCharactUUID;
        ConnectParameter (Context context,
                          BluetoothDevice btDevice,
                          String btCommServiceUUIDString,
                          String btReadCharactUUIDString,
                          String btWriteCharactUUIDString) {
            m_context = context;
            m_btDevice = btDevice;

            // UUID.fromString throws IllegalArgumentException for a malformed string. startConnect
            // checks only for null, so such an exception reaches the caller of startConnect.
            m_btCommServiceUUID = UUID.fromString(btCommServiceUUIDString);
            m_btReadCharactUUID = UUID.fromString(btReadCharactUUIDString);
            m_btWriteCharactUUID = UUID.fromString(btWriteCharactUUIDString);
        }

        Context getContext () {
            return m_context;
        }
        BluetoothDevice getDevice () {
            return m_btDevice;
        }
        UUID getBtCommServiceUUID () {
            return m_btCommServiceUUID;
        }
        UUID getBtReadCharactUUID () {
            return m_btReadCharactUUID;
        }
        UUID getBtWriteCharactUUID () {
            return m_btWriteCharactUUID;
        }
    }

    /**
     * Only sets the fields. The handler exists only after the thread is started and run() has
     * created it, and until then every start method returns THREAD_UNINIT.
     */
    BlueToothRunner () {
        initVariants();
    }


    // 各过程的运行状态，结果合法标志和结果
    private int m_connectStatus;
    private int m_disconnectStatus;
    private int m_sendCmdStatus;
    private int m_recvCmdStatus;

    /**
     * Each start method sets the valid flag to false before it posts START, and the handler sets
     * it back to true. Without this, a poll made before START is handled would still see FINISH
     * from the previous run and report it finished.
     */
    private boolean m_connectStatusValid;
    private boolean m_disconnectStatusValid;
    private boolean m_sendCmdStatusValid;
    private boolean m_recvCmdStatusValid;

    /**
     * Set to WAITING by each start call and overwritten by the STOP or TIMEOUT handling. The
     * initial value of 1 is what a getter returns before any process has run.
     */
    private int m_connectResult;
    private int m_disconnectResult;
    private int m_sendCmdResult;
    private int m_recvCmdResult;

    /**
     * Created in run() while holding the runner lock. A null value means the looper thread is not
     * ready yet.
     */
    private Handler m_msgHandler;
    private Looper m_InnerLooper;
    /**
     * Set to true by any notification from the read characteristic and cleared by each heartbeat
     * check. It therefore records whether data arrived in the last interval.
     */
    private boolean m_bHeartBeat;
    private CommonUtility.heartBeatCallback m_heartBeatCallback;
    /**
     * The last heartbeat packet received. It is set to null again on every disconnect path.
     */
    private byte []m_heartBeatData;

    // 服务发现成功后用于收发数据的句柄
    private BluetoothGatt m_devHandle;
    // connectGatt返回的句柄，连接失败或超时时关闭
    private BluetoothGatt m_connectGatt;


    /**
     * Counts reconnect attempts after the retried disconnect statuses. It is reset after a final
     * disconnect and after a successful service discovery.
     */
    private int m_disconnectCount;

    private ConnectParameter m_connectParameter;
    /**
     * The framed packet built by startSendCommand. sendCommand reads this field when it splits the
     * data into units.
     */
    private byte[] m_sendData;

    // 正在接收的数据和已接收完成的包
    private String m_recvDataString;
    /**
     * Each entry is one parsed packet kept as a hex string. Entries are consumed first in, first
     * out by getReceivedData.
     */
    private ArrayList<String> m_recvDataList;

    /**
     * Puts every process in FINISH with its valid flag set, so nothing is busy and every
     * isXxxFinished call returns true at first.
     */
    private void initVariants () {
        m_connectStatus = PROCESS_FINISH;
        m_disconnectStatus = PROCESS_FINISH;
        m_sendCmdStatus = PROCESS_FINISH;
        m_recvCmdStatus = PROCESS_FINISH;

        m_connectStatusValid = true;
        m_disconnectStatusValid = true;
        m_sendCmdStatusValid = true;
        m_recvCmdStatusValid = true;

        m_connectResult = 1;
        m_disconnectResult = 1;
        m_sendCmdResult = 1;
        m_recvCmdResult = 1;

        m_msgHandler = null;
        m_InnerLooper = null;
        m_bHeartBeat = false;
        m_heartBeatCallback = null;
        m_heartBeatData = null;

        m_devHandle = null;
        m_connectGatt = null;
        m_disconnectCount = 0;
        m_connectParameter = null;
        m_sendData = null;

        m_recvDataString = "";
        m_recvDataList = new ArrayList<>();
    }

    /**
     * Queues a connect and returns SUCCESS as soon as the START message is posted; the real
     * outcome must be polled. Example: with iTimeout 5000, if neither discovery nor a disconnect
     * ends the process first, the TIMEOUT handling closes the GATT handle after 5000 ms and
     * records TIMEOUT.
     */
    public synchronized int startConnect (Context context,
                                          BluetoothDevice btDevice,
                                          String btCommServiceUUIDString,
                                          String btReadCharactUUIDString,
                                          String btWriteCharactUUIDString,
                                          int iTimeout) {
        int iRtn;

        // The checks run in a fixed order. An uninitialised thread wins over bad arguments, and
        // bad arguments win over busy. So a null context on an unstarted runner returns
        // THREAD_UNINIT.
        if (m_msgHandler == null) {
            iRtn = BlueToothUtility.BT_RET_THREAD_UNINIT;
        } else if (context == null ||
                   btDevice == null ||
                   btCommServiceUUIDString == null ||
                   btReadCharactUUIDString == null ||
                   btWriteCharactUUIDString == null) {
            iRtn = BlueToothUtility.BT_RET_ARGUMENT_BAD;
        } else if (m_connectStatus == PROCESS_STARTED ||
                   m_disconnectStatus == PROCESS_STARTED ||
                   m_sendCmdStatus == PROCESS_STARTED ||
                   m_recvCmdStatus == PROCESS_STARTED) {
            iRtn = BlueToothUtility.BT_RET_BUSY;
        } else if (m_devHandle != null) {
            // m_devHandle is set only after a successful service discovery, so a connect in that
            // state is refused.
            iRtn = BlueToothUtility.BT_RET_DEV_ALREADY_CONNECTED;
        } else {
            // 每次连接前清除一次接收队列
            m_recvDataList.clear();
            // Drops leftover packets and any partial fragment from an earlier connection, so old
            // data cannot be merged with new data.
            m_recvDataString = "";

            m_connectParameter = new ConnectParameter(context,
                                                      btDevice,
                                                      btCommServiceUUIDString,
                                                      btReadCharactUUIDString,
                                                      btWriteCharactUUIDString);


            // Must happen before the message is posted, so any poll made between now and the START
            // handling sees "not finished".
            m_connectStatusValid = false;
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_CONNECT_START;
            msg.obj = m_connectParameter;
            msg.sendToTarget();

            // Scheduled after the START message with the given delay in ms. A STOP message
            // normally removes it before it fires.
            Message msgTimeout = m_msgHandler.obtainMessage();
            msgTimeout.what = BLUETOOTH_MSG_TIMEOUT;
            m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);

            m_connectResult = BlueToothUtility.BT_RET_WAITING;
            iRtn = BlueToothUtility.BT_RET_SUCCESS;
        }

        return iRtn;
    }

    /**
     * Returns true only when the handler has taken over the process (valid) and has marked it
     * FINISH.
     */
    public synchronized boolean isConnectFinished () {
        boolean bRtn = false;
        if (m_connectStatusValid) {
            bRtn = (m_connectStatus == PROCESS_FINISH);
        }

        return bRtn;
    }

    /**
     * It calls isConnectFinished while already holding the lock, which works because Java monitors
     * are re-entrant. WAITING is returned until the process finishes.
     */
    public synchronized int getConnectResult () {
        int iRtn;

        if (!isConnectFinished()) {
            iRtn = BlueToothUtility.BT_RET_WAITING;
        } else {
            iRtn = m_connectResult;
        }

        return iRtn;
    }

    /**
     * Runs the same busy checks as startConnect, but requires a connected device. It returns
     * DEV_DISCONNECTED when there is no data handle.
     */
    public synchronized int startDisconnect (int iTimeout) {
        int iRtn = BlueToothUtility.BT_RET_SUCCESS;

        if (m_msgHandler == null) {
            iRtn = BlueToothUtility.BT_RET_THREAD_UNINIT;
        } else if (m_connectStatus == PROCESS_STARTED ||
                   m_disconnectStatus == PROCESS_STARTED ||
                   m_sendCmdStatus == PROCESS_STARTED ||
                   m_recvCmdStatus == PROCESS_STARTED) {
            iRtn = BlueToothUtility.BT_RET_BUSY;
        } else if (m_devHandle == null) {
            iRtn = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
        } else {
            // Invalidates the status before posting, for the same reason as in startConnect.
            m_disconnectStatusValid = false;
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_DISCONNECT_START;
            msg.sendToTarget();

            Message msgTimeout = m_msgHandler.obtainMessage();
            msgTimeout.what = BLUETOOTH_MSG_TIMEOUT;
            m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);

            m_disconnectResult = BlueToothUtility.BT_RET_WAITING;
        }

        return iRtn;
    }

    public synchronized boolean isDisconnectFinished () {
        boolean bRtn = false;
        if (m_disconnectStatusValid) {
            bRtn = (m_disconnectStatus == PROCESS_FINISH);
        }

        return bRtn;
    }

    public synchronized int getDisconnectResult () {
        int iRtn;

        if (!isDisconnectFinished()) {
            iRtn = BlueToothUtility.BT_RET_WAITING;
        } else {
            iRtn = m_disconnectResult;
        }

        return iRtn;
    }

    /**
     * Wraps sendData into a framed packet for channelID through BlueToothDataPackage, then queues
     * the write. SUCCESS means only that the write was queued.
     */
    public synchronized int startSendCommand (byte[]sendData, byte channelID, int iTimeout) {
        int iRtn = BlueToothUtility.BT_RET_SUCCESS;

        if (m_msgHandler == null) {
            iRtn = BlueToothUtility.BT_RET_THREAD_UNINIT;
        } else if (sendData == null) {
            iRtn = BlueToothUtility.BT_RET_ARGUMENT_BAD;
        } else if (m_connectStatus == PROCESS_STARTED ||
                   m_disconnectStatus == PROCESS_STARTED ||
                   m_sendCmdStatus == PROCESS_STARTED ||
                   m_recvCmdStatus == PROCESS_STARTED) {
            iRtn = BlueToothUtility.BT_RET_BUSY;
        } else if (m_devHandle == null ||
                   m_connectParameter == null) {
            iRtn = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
        } else {
            // Replaces any earlier packet. sendCommand later reads this field rather than a copy.
            m_sendData = BlueToothDataPackage.getDataPackage(sendData, channelID);

            m_sendCmdStatusValid = false;
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_SEND_CMD_START;
            msg.sendToTarget();

            Message msgTimeout = m_msgHandler.obtainMessage();
            msgTimeout.what = BLUETOOTH_MSG_TIMEOUT;
            m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);

            m_sendCmdResult = BlueToothUtility.BT_RET_WAITING;
            iRtn = BlueToothUtility.BT_RET_SUCCESS;
        }

        return iRtn;
    }

    public synchronized boolean isSendCommandFinished () {
        boolean bRtn = false;
        if (m_sendCmdStatusValid) {
            bRtn = (m_sendCmdStatus == PROCESS_FINISH);
        }

        return bRtn;
    }
    public synchronized int getSendCommandResult () {
        int iRtn;

        if (!isSendCommandFinished()) {
            iRtn = BlueToothUtility.BT_RET_WAITING;
        } else {
            iRtn = m_sendCmdResult;
        }

        return iRtn;
    }

    /**
     * Runs on the handler thread while holding the runner lock. Public polls therefore block for
     * the whole write, including every sleep. Data goes out in 20-byte units. Example: 45 bytes
     * are sent as units 0-19 and 20-39 by the loop, then bytes 40-44 as the final part. With 40
     * bytes, the loop sends one unit and the second 20 bytes go out as the final part.
     */
    private synchronized int sendCommand (BluetoothGatt gatt,
                                          byte[]sendData,
                                          UUID btCommServiceUUID,
                                          UUID btWriteCharactUUID) {
        int iRtn;
        // A null argument still falls through to post SEND_CMD_STOP, so the send process always
        // ends.
        if (gatt == null || sendData == null) {
            iRtn = BlueToothUtility.BT_RET_ARGUMENT_BAD;
        } else {
            BluetoothGattService btService = null;
            btService = gatt.getService(btCommServiceUUID);

            if (btService == null) {
                iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
            } else {
                BluetoothGattCharacteristic btCharacteristic = null;
                btCharacteristic = btService.getCharacteristic(btWriteCharactUUID);

                if (btCharacteristic == null) {
                    iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                } else {
                    // 分包写
                    byte[] dataUnit = new byte[BT_COMMUNICATE_UNIT_LEN];
                    // Offset and remaining length track the progress through the packet. The loop
                    // condition uses a strict greater-than, so the last piece of 1 to 20 bytes is
                    // always left to the final write.
                    int dataRestLength = m_sendData.length;
                    int dataOffset = 0;

                    iRtn = BlueToothUtility.BT_RET_SUCCESS;

                    // Full units only. Any failure breaks out with SEND_CMD_FAILED, and the final
                    // write is then skipped.
                    while (dataRestLength > BT_COMMUNICATE_UNIT_LEN) {
                        System.arraycopy(m_sendData, dataOffset, dataUnit, 0, BT_COMMUNICATE_UNIT_LEN);

                        int iRepeatCount = 0;
                        boolean bRtn = false;
						// Each unit is tried up to 4 times, with a 20 ms pause before each retry
						// when writeCharacteristic returns false. A false from setValue breaks
						// only this inner loop, and the check on bRtn below then also ends the
						// outer loop.
						do {
                            if (iRepeatCount > 0) {
                                try {
                                    Log.v("com.galnoro.testapp", "sendCommand, iRepeatCount = " + iRepeatCount);
                                    Thread.sleep(20);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (btCharacteristic.setValue(dataUnit) == false) {
                                Log.v("com.galnoro.testapp", "sendCommand, gatt.setValue return false");
                                iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                                break;
                            }

                            bRtn = gatt.writeCharacteristic(btCharacteristic);
                            iRepeatCount++;
                        } while (bRtn == false && iRepeatCount < 4);

                        // Reached after 4 failed attempts or after the setValue break. Either way,
                        // no later unit is sent.
                        if (bRtn == false) {
                            Log.v("com.galnoro.testapp", "sendCommand, gatt.writeCharacteristic return false");
                            iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                            break;
                        }

                        dataOffset += BT_COMMUNICATE_UNIT_LEN;
                        dataRestLength -= BT_COMMUNICATE_UNIT_LEN;

                        // A 10 ms gap between units. An interrupt during the pause counts as a
                        // failed send.
                        try {
                            Thread.sleep(BT_COMMUNICATE_LOOP_TIME);
                        } catch (Exception e) {
                            iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                            break;
                        }
                    }

                    // The last 1 to 20 bytes are written once with no retry, and only if every
                    // earlier unit succeeded.
                    if (iRtn == BlueToothUtility.BT_RET_SUCCESS &&
                        dataRestLength > 0) {
                        byte[] dataFinal = new byte[dataRestLength];
                        System.arraycopy(m_sendData, dataOffset, dataFinal, 0, dataRestLength);

                        if (btCharacteristic.setValue(dataFinal) == false) {
                            Log.v("com.galnoro.testapp", "sendCommand, gatt.setValue2 return false");
                            iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                        } else if (gatt.writeCharacteristic(btCharacteristic) == false) {
                            Log.v("com.galnoro.testapp", "sendCommand, gatt.writeCharacteristic2 return false");
                            iRtn = BlueToothUtility.BT_RET_SEND_CMD_FAILED;
                        }
                    }
                }
            }
        }

        Log.v("com.galnoro.testapp", "sendCommand: " + CommonUtility.byte2hex(sendData));

        // Posts the result back to this handler's own queue. The STOP is handled after the current
        // START message returns, which is when the timeout is cleared and the result recorded.
        Message msg = m_msgHandler.obtainMessage();
        msg.what = BLUETOOTH_MSG_SEND_CMD_STOP;
        msg.arg1 = iRtn;
        msg.sendToTarget();

        return iRtn;
    }

    /**
     * Queues a receive. The process finishes immediately if a packet is already queued. Otherwise
     * it waits for onCharacteristicChanged to complete a packet, or for the timeout.
     */
    public synchronized int startReceiveCommand (int iTimeout) {
        int iRtn = BlueToothUtility.BT_RET_SUCCESS;

        // 接收回调函数内部不知道是否已经进入等待接收命令的状态了，该状态由这个函数进行管理
        if (m_msgHandler == null) {
            iRtn = BlueToothUtility.BT_RET_THREAD_UNINIT;
        } else if (m_connectStatus == PROCESS_STARTED ||
                m_disconnectStatus == PROCESS_STARTED ||
                m_sendCmdStatus == PROCESS_STARTED ||
                m_recvCmdStatus == PROCESS_STARTED) {
            iRtn = BlueToothUtility.BT_RET_BUSY;
        } else if (m_devHandle == null ||
                   m_connectParameter == null) {
            iRtn = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
        } else {
            // Invalidates the status before posting, for the same reason as in startConnect.
            m_recvCmdStatusValid = false;
            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_RECV_CMD_START;
            msg.sendToTarget();

            Message msgTimeout = m_msgHandler.obtainMessage();
            msgTimeout.what = BLUETOOTH_MSG_TIMEOUT;
            m_msgHandler.sendMessageDelayed(msgTimeout, iTimeout);

            m_recvCmdResult = BlueToothUtility.BT_RET_WAITING;
        }

        return iRtn;
    }

    public synchronized boolean isReceiveCommandFinished () {
        boolean bRtn = false;

        if (m_recvCmdStatusValid) {
            bRtn = (m_recvCmdStatus == PROCESS_FINISH);
        }

        return bRtn;
    }

    public synchronized int getReceiveCommandResult () {
        int iRtn;

        if (!isReceiveCommandFinished()) {
            iRtn = BlueToothUtility.BT_RET_WAITING;
        } else {
            iRtn = m_recvCmdResult;
        }

        return iRtn;
    }

    // 返回接收队列中的第一个包并将其移出队列，队列为空时返回null，
    // 要在调用方处理这种情况
    public synchronized byte[] getReceivedData () {
        byte []byteData;

        if (m_recvDataList != null && m_recvDataList.size() != 0) {
            // Turns the stored hex string back into bytes, then removes that entry, so each packet
            // is returned once.
            byteData = CommonUtility.hexStringToUnsignByte(m_recvDataList.get(0));
            m_recvDataList.remove(0);
        } else {
            byteData = null;
        }

        return byteData;
    }


    /**
     * Called from the RECV_CMD_START handling. A non-empty queue ends the process with SUCCESS at
     * once. An empty queue returns WAITING and posts nothing, so completion then comes only from
     * onCharacteristicChanged or the TIMEOUT.
     */
    private synchronized int recvCommand (ArrayList<String> recvDataList) {
        int iRtn;

        // This branch still posts a STOP, so the process does not hang.
        if (recvDataList == null) {
            iRtn = BlueToothUtility.BT_RET_ARGUMENT_BAD;

            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_RECV_CMD_STOP;
            msg.arg1 = BlueToothUtility.BT_RET_ARGUMENT_BAD;
            msg.sendToTarget();
        } else if (recvDataList.size() > 0) {
            iRtn = BlueToothUtility.BT_RET_SUCCESS;

            Message msg = m_msgHandler.obtainMessage();
            msg.what = BLUETOOTH_MSG_RECV_CMD_STOP;
            msg.arg1 = BlueToothUtility.BT_RET_SUCCESS;
            msg.sendToTarget();
        } else {
            iRtn = BlueToothUtility.BT_RET_WAITING;
        }

        return iRtn;
    }

    // 通知消息线程结束
    public synchronized int terminateThread () {
        if (m_msgHandler == null) {
            return BlueToothUtility.BT_RET_THREAD_UNINIT;
        }
        // The TERMINATE message is handled in queue order, after messages that were already due.
        Message msgTerminate = m_msgHandler.obtainMessage();
        msgTerminate.what = BLUETOOTH_MSG_TERMINATE_THREAD;
        msgTerminate.sendToTarget();

        return BlueToothUtility.BT_RET_SUCCESS;
    }

    /**
     * A new callback at once receives the current connection state and the last heartbeat data,
     * which is null if none has arrived since the last disconnect. Passing null only clears the
     * callback.
     */
    public synchronized int setHeartBeatCallback (CommonUtility.heartBeatCallback hbCallback) {
        m_heartBeatCallback = hbCallback;
        // 设置回调函数时先返回当前的连接状态和心跳包
        if (m_heartBeatCallback != null) {
            if (m_devHandle != null) {
                m_heartBeatCallback.pushConnectState(true);
            } else {
                m_heartBeatCallback.pushConnectState(false);
            }

            m_heartBeatCallback.pushHeartBeatData(m_heartBeatData);
        }

        return BlueToothUtility.BT_RET_SUCCESS;
    }

    /**
     * Prepares this thread's looper, creates the handler under the runner lock so start methods
     * see either null or a ready handler, then loops until TERMINATE quits the looper.
     */
    @Override
    public void run() {
        // 首先在新线程上生成一个looper
        Looper.prepare();
        // 然后将该looper给m_msgHandler使用
        if (m_InnerLooper == null) {
            // myLooper() is non-null right after prepare(). Because the sleep comes first, the
            // loop waits 10 ms once and then exits.
            while (m_InnerLooper == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_InnerLooper = Looper.myLooper();
            }
        }

        // 生成处理消息的handler
        synchronized (this) {
            // From this point, start methods stop returning THREAD_UNINIT.
            m_msgHandler = new BlueToothHandler(m_InnerLooper, this);
        }

        // 消息泵处理各个消息
        Looper.loop();
    }

    /**
     * Runs every state change of the four processes on the looper thread.
     */
    private class BlueToothHandler extends Handler {
        private final Object m_objLock;

        /**
         * objLock is the runner passed from run(). Locking it makes message handling exclusive
         * with the public methods and the GATT callbacks.
         */
        BlueToothHandler(Looper looper, Object objLock) {
            super(looper);
            m_objLock = objLock;
        }

        @Override
        public void handleMessage(Message msg) {

            // The whole switch runs under the runner lock, including sleeps in some cases.
            synchronized (m_objLock) {
                switch (msg.what) {
                    // Marks the process as taken over and started. Only from here can a TIMEOUT
                    // end it.
                    case BLUETOOTH_MSG_CONNECT_START:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_CONNECT_START");
                        m_connectStatusValid = true;
                        m_connectStatus = PROCESS_STARTED;
                        if (m_connectParameter != null) {
                            // Direct connection with autoConnect false. All later events arrive at
                            // m_GattCallback, and the handle is kept so that failure or timeout
                            // can close it.
                            m_connectGatt = m_connectParameter.getDevice().connectGatt(m_connectParameter.getContext(), false, m_GattCallback);
                        }
                        break;
                    // Sent by onServicesDiscovered with SUCCESS or a failure code. Success starts
                    // the heartbeat cycle; failure closes the handle and reports the device as
                    // disconnected.
                    case BLUETOOTH_MSG_CONNECT_STOP:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_CONNECT_STOP: "+ msg.arg1);

                        // removeMessages clears every pending TIMEOUT, since all processes share
                        // the code.
                        if (hasMessages(BLUETOOTH_MSG_TIMEOUT)) {
                            removeMessages(BLUETOOTH_MSG_TIMEOUT);
                        }

                        // 连接成功才要启动心跳包检测
                        if (msg.arg1 == BlueToothUtility.BT_RET_SUCCESS) {
                            Message msgHeartBeat = obtainMessage();
                            msgHeartBeat.what = BLUETOOTH_MSG_HEART_BEAT_CHECK;
                            sendMessageDelayed(msgHeartBeat, BT_HEART_BEAT_CHECK_TIME);
                        } else {
                            // Nothing is kept after a failed connect, so a later startConnect
                            // starts from a clean state.
                            if (m_connectGatt != null) {
                                m_connectGatt.close();
                            }
                            m_connectGatt = null;

                            // m_devHandle用于收发数据，这里一定要置null
                            m_devHandle = null;
                            // 通知上层连接断开
                            if (m_heartBeatCallback != null) {
                                m_heartBeatCallback.pushConnectState(false);
                            }
                            m_heartBeatData = null;
                        }

                        // 连接处理完毕后的稳定时间
                        try {
                            // The sleep keeps the lock for 1000 ms, so polls and GATT callbacks
                            // wait. The result becomes visible only after this pause.
                            Thread.sleep(BT_CONNECT_FINAL_TIME);
                        } catch (Exception e) {
                        }

                        // Overwrites any TIMEOUT result already recorded for this process.
                        m_connectResult = msg.arg1;
                        m_connectStatus = PROCESS_FINISH;
                        m_connectStatusValid = true;
                        break;

                    // Also posted by the heartbeat check when no data arrived, not only by
                    // startDisconnect.
                    case BLUETOOTH_MSG_DISCONNECT_START:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_DISCONNECT_START");
                        m_disconnectStatusValid = true;
                        m_disconnectStatus = PROCESS_STARTED;
                        // The disconnect completes in onConnectionStateChange, which posts
                        // DISCONNECT_STOP.
                        m_devHandle.disconnect();
                        break;
                    // Posted by onConnectionStateChange after any final disconnect, whether
                    // requested or not. The result is recorded even when no disconnect process was
                    // started.
                    case BLUETOOTH_MSG_DISCONNECT_STOP:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_DISCONNECT_STOP: "+ msg.arg1);

                        if (hasMessages(BLUETOOTH_MSG_TIMEOUT)) {
                            removeMessages(BLUETOOTH_MSG_TIMEOUT);
                        }

                        // Any connect, send or receive that is still running ends with
                        // DEV_DISCONNECTED, so pollers stop waiting.
                        if (msg.arg1 == BlueToothUtility.BT_RET_SUCCESS) {
                            // 断开连接时将正在进行的过程也都结束掉
                            if (m_connectStatus == PROCESS_STARTED) {
                                m_connectResult = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
                                m_connectStatus = PROCESS_FINISH;
                                m_connectStatusValid = true;
                            }

                            if (m_sendCmdStatus == PROCESS_STARTED) {
                                m_sendCmdResult = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
                                m_sendCmdStatus = PROCESS_FINISH;
                                m_sendCmdStatusValid = true;
                            }

                            if (m_recvCmdStatus == PROCESS_STARTED) {
                                m_recvCmdResult = BlueToothUtility.BT_RET_DEV_DISCONNECTED;
                                m_recvCmdStatus = PROCESS_FINISH;
                                m_recvCmdStatusValid = true;
                            }

                            // m_devHandle用于收发数据，这里一定要置null
                            m_devHandle = null;

                            // 清除心跳包检测的消息
                            if (hasMessages(BLUETOOTH_MSG_HEART_BEAT_CHECK)) {
                                removeMessages(BLUETOOTH_MSG_HEART_BEAT_CHECK);
                            }
                            // 通知上层连接断开
                            if (m_heartBeatCallback != null) {
                                m_heartBeatCallback.pushConnectState(false);
                            }
                            m_heartBeatData = null;
                        }

                        // Recorded even when no disconnect was in progress.
                        m_disconnectResult = msg.arg1;
                        m_disconnectStatus = PROCESS_FINISH;
                        m_disconnectStatusValid = true;
                        break;

                    // When the device is gone, no write is made and no STOP is posted, so only the
                    // TIMEOUT ends the process.
                    case BLUETOOTH_MSG_SEND_CMD_START:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SEND_CMD_START");
                        m_sendCmdStatusValid = true;
                        m_sendCmdStatus = PROCESS_STARTED;

                        // 连接已断开时不发送
                        if (m_sendData != null && m_devHandle != null && m_connectParameter != null) {
                            sendCommand(m_devHandle,
                                        m_sendData,
                                        m_connectParameter.getBtCommServiceUUID(),
                                        m_connectParameter.getBtWriteCharactUUID());
                        }
                        break;
                    // Ignored once a timeout or a disconnect has already ended the send, so a late
                    // result cannot replace TIMEOUT or DEV_DISCONNECTED.
                    case BLUETOOTH_MSG_SEND_CMD_STOP:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_SEND_CMD_STOP: "+ msg.arg1);

                        // 发送过程已被超时或断开结束时不再更新结果
                        if (m_sendCmdStatus == PROCESS_STARTED) {
                            // On success, a pending heartbeat check is pushed back a full 6000 ms
                            // from now, leaving time for the reply.
                            if (hasMessages(BLUETOOTH_MSG_TIMEOUT)) {
                                removeMessages(BLUETOOTH_MSG_TIMEOUT);
                            }

                            // 发送成功后等待接收返回，心跳包检测重新计时
                            if (msg.arg1 == BlueToothUtility.BT_RET_SUCCESS && hasMessages(BLUETOOTH_MSG_HEART_BEAT_CHECK)) {
                                removeMessages(BLUETOOTH_MSG_HEART_BEAT_CHECK);
                                Message msgHeartBeat = obtainMessage();
                                msgHeartBeat.what = BLUETOOTH_MSG_HEART_BEAT_CHECK;
                                sendMessageDelayed(msgHeartBeat, BT_HEART_BEAT_CHECK_TIME);
                            }

                            // The result carried in arg1 ends the send process.
                            m_sendCmdResult = msg.arg1;
                            m_sendCmdStatus = PROCESS_FINISH;
                            m_sendCmdStatusValid = true;
                        }
                        break;

                    // The process is marked started before recvCommand looks at the queue.
                    case BLUETOOTH_MSG_RECV_CMD_START:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_RECV_CMD_START");
                        m_recvCmdStatusValid = true;
                        m_recvCmdStatus = PROCESS_STARTED;

                        // The field is passed in so that recvCommand can check for packets queued
                        // before this call.
                        recvCommand(m_recvDataList);
                        break;

                    // Posted by recvCommand, or by onCharacteristicChanged for each complete
                    // packet even when no receive is running. In that case it still records the
                    // result and marks the receive finished.
                    case BLUETOOTH_MSG_RECV_CMD_STOP:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_RECV_CMD_STOP: "+ msg.arg1);
                        if (hasMessages(BLUETOOTH_MSG_TIMEOUT)) {
                            removeMessages(BLUETOOTH_MSG_TIMEOUT);
                        }

                        // 接收结束后切回心跳包检测的状态
                        if (!hasMessages(BLUETOOTH_MSG_HEART_BEAT_CHECK)) {
                            // Restarts heartbeat checking if no check is pending.
                            Message msgHeartBeat = obtainMessage();
                            msgHeartBeat.what = BLUETOOTH_MSG_HEART_BEAT_CHECK;
                            sendMessageDelayed(msgHeartBeat, BT_HEART_BEAT_CHECK_TIME);
                        }

                        // The result carried in arg1 ends the receive process.
                        m_recvCmdResult = msg.arg1;
                        m_recvCmdStatus = PROCESS_FINISH;
                        m_recvCmdStatusValid = true;
                        break;

                    // Ends every process still STARTED with TIMEOUT. Finished processes keep their
                    // result.
                    case BLUETOOTH_MSG_TIMEOUT:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_TIMEOUT");
                        // A timed-out connect also closes its GATT handle and drops it, so a later
                        // connect starts fresh.
                        if (m_connectStatus == PROCESS_STARTED) {
                            if (m_connectGatt != null) {
                                m_connectGatt.close();
                            }

                            m_connectGatt = null;
                            m_connectResult = BlueToothUtility.BT_RET_TIMEOUT;
                            m_connectStatus = PROCESS_FINISH;
                            m_connectStatusValid = true;
                        }

                        // Only the status changes here; m_devHandle is left as it was.
                        if (m_disconnectStatus == PROCESS_STARTED) {
                            m_disconnectResult = BlueToothUtility.BT_RET_TIMEOUT;
                            m_disconnectStatus = PROCESS_FINISH;
                            m_disconnectStatusValid = true;
                        }

                        if (m_sendCmdStatus == PROCESS_STARTED) {
                            m_sendCmdResult = BlueToothUtility.BT_RET_TIMEOUT;
                            m_sendCmdStatus = PROCESS_FINISH;
                            m_sendCmdStatusValid = true;
                        }

                        if (m_recvCmdStatus == PROCESS_STARTED) {
                            m_recvCmdResult = BlueToothUtility.BT_RET_TIMEOUT;
                            m_recvCmdStatus = PROCESS_FINISH;
                            m_recvCmdStatusValid = true;
                        }
                        break;


                    // Example: connect succeeds at time T, so a check runs at T+6000. If a
                    // notification arrived, the flag is cleared and the next check runs at
                    // T+12000. If none arrived, a disconnect starts.
                    case BLUETOOTH_MSG_HEART_BEAT_CHECK:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_HEART_BEAT_CHECK: "+ m_bHeartBeat);
                        // Each check clears the flag, so every interval needs fresh data.
                        if (m_bHeartBeat) {
                            m_bHeartBeat = false;
                            Message msgHeartBeat = obtainMessage();
                            msgHeartBeat.what = BLUETOOTH_MSG_HEART_BEAT_CHECK;
                            sendMessageDelayed(msgHeartBeat, BT_HEART_BEAT_CHECK_TIME);
                        } else {
                            // 检测间隔内没有收到数据则断开连接
                            Message msgDisconnectStop = obtainMessage();
                            // Goes through the same path as startDisconnect, but the BUSY and
                            // state checks are skipped.
                            msgDisconnectStop.what = BLUETOOTH_MSG_DISCONNECT_START;
                            msgDisconnectStop.sendToTarget();
                        }
                        break;
                    // Releases the connection handle and stops the looper. quitSafely still lets
                    // messages that are already due run first.
                    case BLUETOOTH_MSG_TERMINATE_THREAD:
                        Log.v("com.galnoro.testapp", "BLUETOOTH_MSG_TERMINATE_THREAD");
                        // Releases only the handle from connectGatt; m_devHandle is just set to
                        // null.
                        if (m_connectGatt != null) {
                            m_connectGatt.disconnect();
                            m_connectGatt.close();
                        }
                        m_connectGatt = null;
                        m_devHandle = null;
                        // After this, run() returns and the thread ends.
                        m_InnerLooper.quitSafely();
                        break;
                }
            }
        }
    }

    // 蓝牙GATT回调：处理连接状态变化，服务发现和数据接收
    private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback() {
        // GATT events arrive on system threads and lock the runner before touching shared state.
        // On connect, the callback waits 600 ms while holding the lock, then starts service
        // discovery. On disconnect, two status values reconnect the same handle, up to 3 times in
        // a row; any other disconnect ends the connection.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized(BlueToothRunner.this) {
                Log.v("com.galnoro.testapp","onConnectionStateChange: status="+status+" newState="+newState);
                super.onConnectionStateChange(gatt, status, newState);
                // Service discovery ends in onServicesDiscovered, which posts CONNECT_STOP.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 连接后稍等再发现服务
                    try {
                        Thread.sleep(BT_CONNECT_GAP_TIME);
                    } catch (Exception e) {
                    }
                    gatt.discoverServices();
                }
                else if( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                    // 状态为133或62时重新连接，最多重试3次
                    if ((status == 133 || status == 62) && m_disconnectCount < 3) {
                        // Example: three disconnects in a row with a listed status bring
                        // m_disconnectCount to 3. A fourth goes to the else branch and ends the
                        // connection.
                        m_disconnectCount++;
                        gatt.connect();
                    } else {
                        // Ends the connection, whether it was requested or not. It closes the
                        // handle, reports the loss to the callback, resets the retry count and
                        // posts DISCONNECT_STOP with SUCCESS.
                        gatt.disconnect();
                        gatt.close();
                        m_devHandle = null;
                        if (m_heartBeatCallback != null) {
                            m_heartBeatCallback.pushConnectState(false);
                        }
                        m_heartBeatData = null;

                        m_disconnectCount = 0;
                        // This STOP also ends any connect, send or receive still running, with
                        // DEV_DISCONNECTED.
                        Message msg = m_msgHandler.obtainMessage();
                        msg.what = BLUETOOTH_MSG_DISCONNECT_STOP;
                        msg.arg1 = BlueToothUtility.BT_RET_SUCCESS;
                        msg.sendToTarget();
                    }
                }
            }
        }

        // Checks in order: the service exists, the read characteristic exists, that characteristic
        // supports notify, notifications can be enabled, and the config descriptor can be written.
        // The first failing check gives DISCOVER_FAILED.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized(BlueToothRunner.this) {
                Log.v("com.galnoro.testapp", "onServicesDiscovered: " + status);

                super.onServicesDiscovered(gatt, status);

                int iRtn;
                // Any non-success discovery status fails the connect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (m_connectParameter == null) {
                        iRtn = BlueToothUtility.BT_RET_ARGUMENT_BAD;
                    } else {
                        BluetoothGattService b_service = gatt.getService(m_connectParameter.getBtCommServiceUUID());
                        if (b_service == null) {
                            Log.v("com.galnoro.testapp", "onServicesDiscovered gatt.getService error");
                            iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                        } else {
                            BluetoothGattCharacteristic b_readChara;
                            b_readChara = b_service.getCharacteristic(m_connectParameter.getBtReadCharactUUID());
                            if (b_readChara == null) {
                                Log.v("com.galnoro.testapp", "onServicesDiscovered service.getCharacteristic error");
                                iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                            } else {
                                // Without the notify property, no reply can be received, so the
                                // connect is refused.
                                final int charaProp = b_readChara.getProperties();
                                // 读特征必须支持notify
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                                    Log.v("com.galnoro.testapp", "onServicesDiscovered properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY error");
                                    iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                                } else {
                                    if (gatt.setCharacteristicNotification(b_readChara, true) == false) {
                                        Log.v("com.galnoro.testapp", "onServicesDiscovered gatt.setCharacteristicNotification error");
                                        iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                                    } else {
                                        // SUCCESS is set before the loop. If no descriptor matches
                                        // the config UUID, no descriptor is written and the result
                                        // stays SUCCESS.
                                        List<BluetoothGattDescriptor> descriptorList = b_readChara.getDescriptors();
                                        iRtn = BlueToothUtility.BT_RET_SUCCESS;

                                        // ENABLE_NOTIFICATION_VALUE is written to the client
                                        // configuration descriptor of the read characteristic. A
                                        // failed setValue or writeDescriptor sets iRtn to 9.
                                        for (BluetoothGattDescriptor dp : descriptorList) {
                                            // Only the config descriptor is written, and the loop
                                            // ends after the first match.
                                            if (!BT_CLIENT_CHARACT_CONFIG_UUID.equals(dp.getUuid())) {
                                                continue;
                                            }
                                            if (dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false
                                                    || gatt.writeDescriptor(dp) == false) {
                                                Log.v("com.galnoro.testapp", "onServicesDiscovered gatt.writeDescriptor error");
                                                iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    iRtn = BlueToothUtility.BT_RET_DISCOVER_FAILED;
                }

                // Only a fully checked handle becomes the data handle. On failure, CONNECT_STOP
                // closes m_connectGatt.
                if (iRtn == BlueToothUtility.BT_RET_SUCCESS) {
                    m_devHandle = gatt;
                    m_disconnectCount = 0;

                    if (m_heartBeatCallback != null) {
                        m_heartBeatCallback.pushConnectState(true);
                    }
                }

                // Posted on every path, so the connect process always gets a result.
                Message msg = m_msgHandler.obtainMessage();
                msg.what = BLUETOOTH_MSG_CONNECT_STOP;
                msg.arg1 = iRtn;
                msg.sendToTarget();
            }
        }

        // Handles notifications from the read characteristic only. A payload that starts with the
        // heartbeat string updates the heartbeat state. Other payloads are appended to a hex
        // buffer until BlueToothDataPackage reports a complete packet. A complete, legal packet is
        // parsed, queued and reported with SUCCESS. A complete but illegal one is dropped and
        // reported as DATA_INVALID. An incomplete buffer waits for the next notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            synchronized(BlueToothRunner.this) {
                // Notifications from other characteristics, or any that arrive before a connect
                // was requested, are ignored.
                if (m_connectParameter != null && (m_connectParameter.getBtReadCharactUUID().equals(characteristic.getUuid()))) {
                    byte[] data = characteristic.getValue();
                    // The comparisons and the buffer work on hex text, so the heartbeat and header
                    // strings are in the same hex form.
                    String hexInputData = CommonUtility.byte2hex(data);
                    String strHeartBeat = BlueToothDataPackage.getHeartBeatString();

                    Log.v("com.galnoro.testapp", "onCharacteristicChanged: " + hexInputData);

                    // 只要收到数据就算心跳有效
                    m_bHeartBeat = true;
                    // The length test comes before substring, so a payload shorter than the
                    // heartbeat string cannot cause a StringIndexOutOfBoundsException.
                    if (hexInputData.length() >= strHeartBeat.length()
                            && hexInputData.substring(0,strHeartBeat.length()).equals(strHeartBeat)) {
                        if (m_heartBeatCallback != null) {
                            m_heartBeatCallback.pushHeartBeatData(data);
                            m_heartBeatCallback.pushConnectState(true);
                        }

                        // Kept for setHeartBeatCallback, which pushes it to a newly set callback.
                        m_heartBeatData = data;
                    } else {
                        // Fragments are joined in arrival order. The buffer is reset only after a
                        // complete packet or at startConnect.
                        m_recvDataString += hexInputData;

                        String strHearder = BlueToothDataPackage.getReceiveHeaderString();

                        // An incomplete buffer posts nothing, so a receive keeps waiting.
                        if (BlueToothDataPackage.checkPackageComplete(m_recvDataString, strHearder) == true) {
                            if (BlueToothDataPackage.checkPackageLegal(m_recvDataString) == true) {
                                // Only parsed packets are queued, and the buffer is emptied so the
                                // next packet starts clean.
                                m_recvDataList.add(BlueToothDataPackage.parseReceivePackage(m_recvDataString));

                                m_recvDataString = "";

                                Message msg = m_msgHandler.obtainMessage();
                                msg.what = BLUETOOTH_MSG_RECV_CMD_STOP;
                                msg.arg1 = BlueToothUtility.BT_RET_SUCCESS;
                                msg.sendToTarget();
                            } else {
                                // An illegal packet is discarded whole, so the next notification
                                // starts a new buffer.
                                m_recvDataString = "";

                                Message msg = m_msgHandler.obtainMessage();
                                msg.what = BLUETOOTH_MSG_RECV_CMD_STOP;
                                msg.arg1 = BlueToothUtility.BT_RET_RECV_CMD_DATA_INVALID;
                                msg.sendToTarget();
                            }
                        }
                    }
                }
            }
        }
    };
}
