/*
 * Builds and checks byte frames that travel as hex strings. Each frame is a header byte, a
 * two-byte big-endian total frame length, a channel byte, the payload, and a two-byte big-endian
 * CRC over everything before it. getDataPackage assembles an outgoing frame. Received text goes
 * through checkPackageComplete, then checkPackageLegal for the CRC, then parseReceivePackage for
 * the payload.
 */
package com.galnoro.bluetoothlib;

import com.galnoro.common.CommonUtility;

public class BlueToothDataPackage
{
    /**
     * Header and heartbeat values are kept twice: as two-character hex text for comparing received
     * strings, and as raw bytes for building frames.
     */
    private final static String m_strHeartBeatString = "91";
    private final static String m_strSendHeaderString = "81";
    private final static String m_strReceiveHeaderString = "18";
    private final static byte m_sendHeader = (byte)0x81;
    private final static byte m_heartBeat =(byte)0x91;
    private final static byte m_receiveHeader =(byte)0x18;

    public static String getHeartBeatString() { return m_strHeartBeatString; }
    public static String getReceiveHeaderString() { return m_strReceiveHeaderString; }

    /**
     * Works on hex text, so each frame byte takes two characters, and the length field counts
     * bytes of the whole frame. Example: a 3-byte payload gives length 0x0009, so the frame is
     * complete once 18 characters have arrived.
     */
    public static boolean checkPackageComplete(String recvDataString, String recvHeader)
    {
        //数据包字符串长度不超过6，就不考虑了
        if (recvDataString.length() <= 6) {
            return false;
        }
        if (!recvDataString.substring(0, 2).equals(recvHeader)) {//取出包头，判断数据包合法性
            return false;
        }
        int dataLength = CommonUtility.hexStringToAlgorism(recvDataString.substring(2, 4)) * 256 + CommonUtility.hexStringToAlgorism(recvDataString.substring(4, 6));
        if(dataLength * 2 <= recvDataString.length() ) {
            return true;
        }
        return false;
    }

    public static boolean checkPackageLegal(String recvDataString) {
        // The last two bytes hold the received CRC, high byte first; the CRC is recomputed over
        // all the bytes before them.
        byte[] dataRecv = CommonUtility.hexStringToUnsignByte(recvDataString);
        int crc = crcDataAvalon(dataRecv, dataRecv.length - 2);
        int crcRecved =  (dataRecv[dataRecv.length-2] & 0x0FF )*256  +  (dataRecv[dataRecv.length-1] & 0x0FF );
        if (crc == crcRecved) {
            return true;
        }
        return false;
    }

    public static String  parseReceivePackage(String dataString) {
        //去掉包头，包长，通道共4字节，crc校验码2字节
        int dataLength = CommonUtility.hexStringToAlgorism(dataString.substring(2, 4)) * 256 + CommonUtility.hexStringToAlgorism(dataString.substring(4, 6));
        // Skips 8 characters (header, length, channel) and stops 4 before the frame end to drop
        // the CRC. With length 9 this is substring(8, 14), the 3 payload bytes.
        return dataString.substring(8, dataLength * 2 - 4);
    }

    public static byte[] getDataPackage(byte[] dataByte, byte channelID) {
        final int FRAME_CONTAIN_BYTES_COUNT = 4 + 2; // 头，包长， 通道号， CRC
        int dataLength = dataByte.length;
        // 拼装数据包，增加头尾等信息
        byte[] finalData = new byte[dataByte.length + FRAME_CONTAIN_BYTES_COUNT];
        System.arraycopy(dataByte, 0, finalData, 4, dataLength);
        finalData[0] = m_sendHeader;
        // The length field holds the full frame size (payload plus six), split into high and low
        // bytes.
        finalData[1] = (byte)((dataByte.length + FRAME_CONTAIN_BYTES_COUNT) >> 8 & 0xFF);
        finalData[2] = (byte)((dataByte.length + FRAME_CONTAIN_BYTES_COUNT) & 0xFF);
        finalData[3] = channelID;
        // 计算校验，写入
        int crc = crcDataAvalon(finalData, finalData.length - 2);
        finalData[finalData.length - 2] = (byte)(crc >> 8 & 0xFF);
        finalData[finalData.length - 1] = (byte)(crc & 0xFF);
        return finalData;
    }

    /**
     * Reflected CRC-16 that starts the register at 0xFFFF and inverts the final 16 bits.
     * crcDataAvalon runs the same loop from zero with no inversion.
     */
    public static int crcData(byte[] databyte,int length) {
        int i, j;
        int crcval, crcreg, rr, pp;
        crcreg = 0xFFFF;
        for (i = 0; i < length; i++) {
            // The byte is sign-extended, but the eight shifts test only its low eight bits, so
            // bytes above 0x7F give the same result as unsigned ones.
            crcval = databyte[i];
            for (j = 0; j < 8; j++) {
                if (((crcreg ^ crcval) & 0x01) != 0) {
                    pp =0x8408;
                }     else
                {
                    pp = 0x0000;
                }
                crcval >>= 1;
                crcreg = (crcreg >> 1) ^ pp;
            }
        }
        rr = 0xFFFF;
        crcreg = (crcreg &rr) ^rr;
        return crcreg;
    }

    public static int crcDataAvalon(byte[] databyte,int length){
        int crcval, crcreg;
        crcreg = 0;
        for (int i = 0; i < length; i++) {
            crcval = databyte[i];
            for (int j = 0; j < 8; j++) {
                if(((crcreg ^ crcval) & 0x01) != 0)
                {
                    crcreg = (crcreg >> 1) ^ 0x8408;
                } else {
                    crcreg = (crcreg >> 1) ;
                }
                crcval >>= 1;
            }
        }
        return crcreg&0x0FFFF;
    }
    public static int crcCalculate(String datastring){
        // Half the text length is the byte count, so the CRC covers every byte the hex string
        // decodes to.
        int length = datastring.length()/2;
        byte []databyte= CommonUtility.hexStringToUnsignByte(datastring);
        return crcDataAvalon(databyte,length);//avalon使用的方式
    }
}
