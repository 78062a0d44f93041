/*
 * Binds Java to the DeviceIo native library, which the static initializer loads the first time the
 * class is initialized. It also supplies the constants and text helpers that go with the library's
 * four native calls. enumDevice is handed a DeviceElement array and an int[] for a count.
 * connectDevice takes a long[] slot, and sendCommand and disconnectDevice take a long handle. The
 * helpers are pure switches over the constants, and no Java-side state is shared between any of
 * the methods.
 */
package com.galnoro.common;

public class DeviceIo {
	static {
		// An UnsatisfiedLinkError here fails class initialization, so every later use of DeviceIo
		// throws NoClassDefFoundError. Reading a DEVICEIO_ or DEV_TYPE_ constant from another
		// class does not trigger this load, because compile-time constants are inlined into the
		// reading class.
		System.loadLibrary("DeviceIo");
	}
	
	/**
	 * OUTIN (3) equals OUT | IN (1 | 2); getDirectionString maps exactly these three values to
	 * text.
	 */
	public final static int CMD_DIRECTION_OUT = 1;
	public final static int CMD_DIRECTION_IN = 2;
	public final static int CMD_DIRECTION_OUTIN = 3;
	
	/**
	 * Only OK is zero. Every failure code has the high bit set, so as a Java int it is negative;
	 * for example, 0x80000001 is -2147483647. The failure codes run without gaps from 0x80000001
	 * to 0x80000017.
	 */
	public final static int DEVICEIO_RET_OK = 0;
	public final static int DEVICEIO_RET_UNKOWN = 0x80000001;
	public final static int DEVICEIO_RET_ARGUMENTBAD = 0x80000002;
	public final static int DEVICEIO_RET_COMMUNICATE_FAIL = 0x80000003;
	public final static int DEVICEIO_RET_3RD_LIB_LOAD_FAIL = 0x80000004;
	public final static int DEVICEIO_RET_3RD_LIB_INIT_FAIL = 0x80000005;
	public final static int DEVICEIO_RET_BUFFER_TOO_SMALL = 0x80000006;
	public final static int DEVICEIO_RET_HOST_MEMORY = 0x80000007;
	public final static int DEVICEIO_RET_CONNECT_FAIL = 0x80000008;
	public final static int DEVICEIO_RET_MUTEX_ERROR = 0x80000009;
	public final static int DEVICEIO_RET_CALL_NOT_SUPPORTED = 0x8000000A;
	public final static int DEVICEIO_RET_COMMAND_INVALID = 0x8000000B;
	public final static int DEVICEIO_RET_RECEIVE_DATA_INVALID = 0x8000000C;
	public final static int DEVICEIO_RET_REGISTER_FAIL = 0x8000000D;
	public final static int DEVICEIO_RET_ENUM_FAIL = 0x8000000E;
	public final static int DEVICEIO_RET_DEVNAME_TOO_LONG = 0x8000000F;
	public final static int DEVICEIO_RET_DEVNAME_PARSE_FAIL = 0x80000010;
	public final static int DEVICEIO_RET_DEVTYPE_INVALID = 0x80000011;
	public final static int DEVICEIO_RET_CRYPTO_FAIL = 0x80000012;
	public final static int DEVICEIO_RET_TIMEOUT = 0x80000013; 

	public final static int DEVICEIO_RET_DEV_WAITING = 0x80000014; 
	public final static int DEVICEIO_RET_DEV_BUSY = 0x80000015; 
	public final static int DEVICEIO_RET_PERMISSION_INVALID = 0x80000016;
	public final static int DEVICEIO_RET_DEV_FUNC_INVALID = 0x80000017; 

	public final static int DEVICEIO_DEVNAME_MAX_LEN = 512;
	public final static int DEVICEIO_DEV_MAX_COUNT = 16;
	
	/**
	 * The type values are declared out of numeric order but together cover every integer from 2 to
	 * 13 exactly once. FPDiskInterface.getDeviceIoDevType maps its own mass-storage bytes onto the
	 * last three.
	 */
	public final static int DEV_TYPE_DEV_3639 = 3;
	public final static int DEV_TYPE_DEV_3861 = 2;
	public final static int DEV_TYPE_DEV_261 = 5;
	public final static int DEV_TYPE_BT_EWALLET = 9;
	public final static int DEV_TYPE_HID_EWALLET = 7;
	public final static int DEV_TYPE_CCID = 8;
	public final static int DEV_TYPE_DEV_578 = 4;
	public final static int DEV_TYPE_SD_CC = 6;
	public final static int DEV_TYPE_MASS_STORAGE = 10;
	public final static int DEV_TYPE_MASS_SAGE_3639 = 11;
	public final static int DEV_TYPE_MASS_SAGE_3861 = 12;
	public final static int DEV_TYPE_MASS_SAGE_261 = 13;
	
	/**
	 * Pairs one device's numeric type with its name; the type is turned into a label only on
	 * demand by getDeviceType.
	 */
	public static class DeviceElement {	
		public int m_devType;
		public String m_deviceName;
		
		/**
		 * Any m_devType outside 2 to 13 yields "Unknown Type", including the -1 that
		 * FPDiskInterface.getDeviceIoDevType returns for an unknown byte. A DEV_ type and a
		 * MASS_SAGE_ type for the same number get different labels: 3 gives "3639" but 11 gives
		 * "Dev3639".
		 */
		public String getDeviceType() {
			String strDevType;
			switch (m_devType) {
				case DEV_TYPE_DEV_3861:
					strDevType = "3861";
					break;
				case DEV_TYPE_DEV_3639:
					strDevType = "3639";
					break;
				case DEV_TYPE_DEV_261:
					strDevType = "261";
					break;
				case DEV_TYPE_SD_CC:
					strDevType = "SD_CC";
					break;
				case DEV_TYPE_DEV_578:
					strDevType = "578";
					break;
				case DEV_TYPE_BT_EWALLET:
					strDevType = "BlueTooth";
					break;
				case DEV_TYPE_HID_EWALLET:
					strDevType = "HID";
					break;
				case DEV_TYPE_CCID:
					strDevType = "CCID";
					break;
				case DEV_TYPE_MASS_STORAGE:
					strDevType = "MassStorage";
					break;
				case DEV_TYPE_MASS_SAGE_3639:
					strDevType = "Dev3639";
					break;
				case DEV_TYPE_MASS_SAGE_3861:
					strDevType = "Dev3861";
					break;
				case DEV_TYPE_MASS_SAGE_261:
					strDevType = "Dev261";
					break;
				default:
					strDevType = "Unknown Type";
				    break;
			}
			return strDevType;
		}
		
		public String getDeviceName() {
			return m_deviceName;
		}
	}

	/**
	 * Switches over the 24 defined status codes. Any other value, such as 0x80000018, falls to the
	 * default and returns "unknown error code", the same text as the initial value. The table fits
	 * only DeviceIo codes, because FPDiskInterface gives the same numbers other meanings.
	 */
	public static String getDeviceErrorString(int nErrCode) {
		String strErrorString = "unknown error code";
		switch (nErrCode) {
			case DEVICEIO_RET_OK:
				strErrorString = "success";
				break;
			case DEVICEIO_RET_UNKOWN:
				strErrorString = "unknown error";
				break;
			case DEVICEIO_RET_ARGUMENTBAD:
				strErrorString = "argument bad";
				break;
			case DEVICEIO_RET_COMMUNICATE_FAIL:
				strErrorString = "communicate failed";
				break;
			case DEVICEIO_RET_3RD_LIB_LOAD_FAIL:
				strErrorString = "3rd-party library load failed";
				break;
			case DEVICEIO_RET_3RD_LIB_INIT_FAIL:
				strErrorString = "3rd-party library init failed";
				break;
			case DEVICEIO_RET_BUFFER_TOO_SMALL:
				strErrorString = "buffer too small";
				break;
			case DEVICEIO_RET_HOST_MEMORY:
				strErrorString = "host memory insufficient";
				break;
			case DEVICEIO_RET_CONNECT_FAIL:
				strErrorString = "connect failed";
				break;
			case DEVICEIO_RET_MUTEX_ERROR:
				strErrorString = "mutex error";
				break;
			case DEVICEIO_RET_CALL_NOT_SUPPORTED:
				strErrorString = "call not supported";
				break;
			case DEVICEIO_RET_COMMAND_INVALID:
				strErrorString = "command invalid";
				break;
			case DEVICEIO_RET_RECEIVE_DATA_INVALID:
				strErrorString = "receive data invalid";
				break;
			case DEVICEIO_RET_REGISTER_FAIL:
				strErrorString = "register failed";
				break;
			case DEVICEIO_RET_ENUM_FAIL:
				strErrorString = "enum failed";
				break;
			case DEVICEIO_RET_DEVNAME_TOO_LONG:
				strErrorString = "device name too long";
				break;
			case DEVICEIO_RET_DEVNAME_PARSE_FAIL:
				strErrorString = "device name parse failed";
				break;
			case DEVICEIO_RET_DEVTYPE_INVALID:
				strErrorString = "device type invalid";
				break;
			case DEVICEIO_RET_CRYPTO_FAIL:
				strErrorString = "crypto failed";
				break;
			case DEVICEIO_RET_TIMEOUT:
				strErrorString = "time out";
				break;
			case DEVICEIO_RET_DEV_WAITING:
				strErrorString = "device waiting";
				break;
			case DEVICEIO_RET_DEV_BUSY:
				strErrorString = "device busy";
				break;
			case DEVICEIO_RET_PERMISSION_INVALID:
				strErrorString = "permission invalid";
				break;
			case DEVICEIO_RET_DEV_FUNC_INVALID:
				strErrorString = "device function invalid";
				break;
				
			default:
				strErrorString = "unknown error code";
				break;
		}
		
		return strErrorString;
	}
	
	/**
	 * Unlisted values such as 0 or 4 yield "unknown direction".
	 */
	public static String getDirectionString(int nCmdDir) {
		String strDirection = "unknown direction";
		switch (nCmdDir) {
			case DeviceIo.CMD_DIRECTION_IN:
				strDirection = "IN";
				break;
			case DeviceIo.CMD_DIRECTION_OUT:
				strDirection = "OUT";
				break;
			case DeviceIo.CMD_DIRECTION_OUTIN:
				strDirection = "OUT & IN";
				break;
				
			default:
				strDirection = "unknown direction";
				break;
		}
		return strDirection;
	}
	
	/**
	 * The int[] and long[] parameters are one-slot holders. Java passes primitives by value, so a
	 * native method can hand extra numbers back only by writing into an array element such as
	 * elemCount[0] or retHandle[0]. Each native's own int return is a status that
	 * getDeviceErrorString can render.
	 */
	public static native int enumDevice(Object context, String deviceNames, int maxCount, Object callback , DeviceElement[] deviceElems, int[] elemCount);
	public static native int connectDevice(Object context, int devType, String deviceName , long[] retHandle);
	/**
	 * The handle taken here has the same long type that connectDevice's retHandle holds.
	 */
	public static native int sendCommand(int cmdDir, long handle, byte[] inBuff, byte[] outBuff, int[] retLen);
	public static native int disconnectDevice(long handle);
}
