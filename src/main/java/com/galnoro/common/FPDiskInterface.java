/*
 * Binds Java to the FPDiskInterface native library, which is loaded when the class initializes. It
 * declares natives for PIN calls (verifyPIN, changePIN, initPIN), fingerprint calls and device
 * information. Most natives take a long handle, the same type that initContext and
 * initContextWithDevName receive through a long[] slot and that freeContext accepts, plus an int
 * device index. Static helpers turn status codes and device-type bytes into text, and
 * getDeviceIoDevType translates this class's device-type bytes into DeviceIo's type numbers. No
 * state is kept on the Java side.
 */
package com.galnoro.common;

public class FPDiskInterface {
	static {
		// A missing library raises UnsatisfiedLinkError during class initialization. After that,
		// even the pure Java helpers such as getReturnString fail, because they belong to the same
		// class.
		System.loadLibrary("FPDiskInterface");
	}
	/**
	 * INVALID_DEV_INDEX and PAEW_DEV_TYPE_INVALID share the value -1 but are separate constants of
	 * different types, int and byte.
	 */
	public static final int INVALID_DEV_INDEX = -1;
	/**
	 * These bytes are this library's own type numbering, distinct from DeviceIo's. Here 0, 1 and 2
	 * correspond to DeviceIo's 11, 12 and 13 through getDeviceIoDevType.
	 */
	public static final byte PAEW_DEV_TYPE_MASS_3639 = 0;
	public static final byte PAEW_DEV_TYPE_MASS_3861 = 1;
	public static final byte PAEW_DEV_TYPE_MASS_261 = 2;
	public static final byte PAEW_DEV_TYPE_INVALID = -1;
	
	/**
	 * Any byte other than 0, 1 or 2 gives "unknown device type", PAEW_DEV_TYPE_INVALID included.
	 * Every branch assigns szRet, so the null it starts with is never returned.
	 */
	public static String getDevTypeString(byte btDevType) {
		String szRet = null;
		
		switch ( btDevType ) {
			case PAEW_DEV_TYPE_MASS_3639:
				szRet = "3639 Disk";
				break;
				
			case PAEW_DEV_TYPE_MASS_3861:
				szRet = "3861 Disk";
				break;
				
			case PAEW_DEV_TYPE_MASS_261:
				szRet = "261 Disk";
				break;

			default:
				szRet = "unknown device type";
				break;
		}
		
		return szRet;
	}
	
	/**
	 * For example, PAEW_DEV_TYPE_MASS_3861 (1) becomes DeviceIo.DEV_TYPE_MASS_SAGE_3861 (12),
	 * which DeviceIo.DeviceElement.getDeviceType labels "Dev3861". Unknown bytes return -1, which
	 * no DeviceIo type uses. Reading DeviceIo's constants here does not load the DeviceIo native
	 * library, since compile-time constants are inlined.
	 */
	public static int getDeviceIoDevType(byte btDevType) {
		int nRetDevType = -1;
		
		switch ( btDevType ) {
			case PAEW_DEV_TYPE_MASS_3639:
				nRetDevType = DeviceIo.DEV_TYPE_MASS_SAGE_3639;
				break;
				
			case PAEW_DEV_TYPE_MASS_3861:
				nRetDevType = DeviceIo.DEV_TYPE_MASS_SAGE_3861;
				break;
				
			case PAEW_DEV_TYPE_MASS_261:
				nRetDevType = DeviceIo.DEV_TYPE_MASS_SAGE_261;
				break;

			default:
				nRetDevType = -1;
				break;
		}		
		return nRetDevType;
	}
	
	/**
	 * The array is PAEW_FP_ID_LEN bytes long.
	 */
	public static class FingerPrintID {
		/**
		 * Because PAEW_FP_ID_LEN is 1, each ID is a single byte. Referring to a constant declared
		 * further down is legal here because it is a compile-time constant.
		 */
		public byte[] data = new byte[PAEW_FP_ID_LEN]; 
	}
	
	public static final int PAEW_PIN_MAX_LEN = 32;
	public static final int PAEW_FP_ID_LEN = 1;
	
	/**
	 * As in DeviceIo, only success is zero and failures are negative ints with the high bit set,
	 * but the numbering differs. For example, 0x80000003 means host memory here but a
	 * communication failure in DeviceIo, so read a status with the table of the class whose native
	 * returned it. The codes also have gaps: 0x80000015, 0x80000016 and 0x80000018 are not
	 * defined.
	 */
	public static final int PAEW_RET_SUCCESS = 0;
	public static final int PAEW_RET_UNKNOWN_FAIL = 0x80000001;
	public static final int PAEW_RET_ARGUMENTBAD = 0x80000002;
	public static final int PAEW_RET_HOST_MEMORY = 0x80000003;
	public static final int PAEW_RET_DEV_ENUM_FAIL = 0x80000004;
	public static final int PAEW_RET_DEV_OPEN_FAIL = 0x80000005;
	public static final int PAEW_RET_DEV_COMMUNICATE_FAIL = 0x80000006;
	public static final int PAEW_RET_DEV_NEED_PIN = 0x80000007;
	public static final int PAEW_RET_DEV_OP_CANCEL = 0x80000008;
	public static final int PAEW_RET_DEV_KEY_NOT_RESTORED = 0x80000009;
	public static final int PAEW_RET_DEV_KEY_ALREADY_RESTORED = 0x8000000A;
	public static final int PAEW_RET_DEV_COUNT_BAD = 0x8000000B;
	public static final int PAEW_RET_DEV_RETDATA_INVALID = 0x8000000C;
	public static final int PAEW_RET_DEV_AUTH_FAIL = 0x8000000D;
	public static final int PAEW_RET_DEV_STATE_INVALID = 0x8000000E;
	public static final int PAEW_RET_DEV_WAITING = 0x8000000F;	
	public static final int PAEW_RET_DEV_COMMAND_INVALID = 0x80000010;
	public static final int PAEW_RET_DEV_RUN_COMMAND_FAIL = 0x80000011;
	public static final int PAEW_RET_DEV_HANDLE_INVALID = 0x80000012;
	public static final int PAEW_RET_COS_TYPE_INVALID = 0x80000013;
	public static final int PAEW_RET_COS_TYPE_NOT_MATCH = 0x80000014;
	public static final int PAEW_RET_BUFFER_TOO_SAMLL = 0x80000017;
	public static final int PAEW_RET_MUTEX_ERROR = 0x8000001B;
	public static final int PAEW_RET_COIN_TYPE_INVALID = 0x8000001C;
	public static final int PAEW_RET_NOT_SUPPORTED = 0x8000001F;
	public static final int PAEW_RET_INTERNAL_ERROR = 0x80000020;
	public static final int PAEW_RET_CRYPTO_ERROR = 0x80000023;
	public static final int PAEW_RET_DEV_TIMEOUT = 0x80000024;
	public static final int PAEW_RET_DEV_PIN_LOCKED = 0x80000025;
	public static final int PAEW_RET_DEV_PIN_CONFIRM_FAIL = 0x80000026;
	public static final int PAEW_RET_DEV_PIN_VERIFY_FAIL = 0x80000027;
	public static final int PAEW_RET_DEV_CHECKDATA_FAIL = 0x80000028;
	public static final int PAEW_RET_DEV_DEV_OPERATING = 0x80000029;
	public static final int PAEW_RET_DEV_PIN_UNINIT = 0x8000002A;
	public static final int PAEW_RET_DEV_BUSY = 0x8000002B;
	public static final int PAEW_RET_DEV_ALREADY_AVAILABLE = 0x8000002C;
	public static final int PAEW_RET_DEV_DATA_NOT_FOUND = 0x8000002D;
	public static final int PAEW_RET_DEV_SENSOR_ERROR = 0x8000002E;
	public static final int PAEW_RET_DEV_STORAGE_ERROR = 0x8000002F;
	public static final int PAEW_RET_DEV_STORAGE_FULL = 0x80000030;
	public static final int PAEW_RET_DEV_FP_COMMON_ERROR = 0x80000031;
	public static final int PAEW_RET_DEV_FP_REDUNDANT = 0x80000032;
	public static final int PAEW_RET_DEV_FP_GOOG_FINGER = 0x80000033;
	public static final int PAEW_RET_DEV_FP_NO_FINGER = 0x80000034;
	public static final int PAEW_RET_DEV_FP_NOT_FULL_FINGER = 0x80000035;
	public static final int PAEW_RET_DEV_FP_NO_FINGER_FEATURE = 0x80000036;
	public static final int PAEW_RET_DEV_FP_BAD_IMAGE = 0x80000037;
	public static final int PAEW_RET_DEV_TYPE_INVALID = 0x80000038;
	public static final int PAEW_RET_AUTH_CANCEL = 0x80000039;
	public static final int PAEW_RET_DATA_LEN_ERROR = 0x8000003A;
	public static final int PAEW_RET_AUTH_TYPE_INVALID = 0x8000003B;
	public static final int PAEW_RET_DEV_FUNC_INVALID = 0x8000003C;
	public static final int PAEW_RET_IN_DATA_INVALID = 0x8000003D;
	
	/**
	 * The PIN states are single bytes. -1 is what a byte holding 0xFF reads as, since Java bytes
	 * are signed.
	 */
	public static final byte PAEW_DEV_INFO_PIN_INVALID_STATE		= -1;
	public static final byte PAEW_DEV_INFO_PIN_LOGOUT				= 0;
	public static final byte PAEW_DEV_INFO_PIN_LOGIN				= 1;
	public static final byte PAEW_DEV_INFO_PIN_LOCKED				= 2;
	public static final byte PAEW_DEV_INFO_PIN_UNSET				= 3;
	public static final int	 PAEW_DEV_INFO_SN_LEN					= 32;
	public static final int  PAEW_DEV_INFO_COS_TYPE_INVALID			= 255;
	public static final int  PAEW_DEV_INFO_COS_TYPE_INDEX			= 1;
	public static final int  PAEW_DEV_INFO_COS_TYPE_CALIBURN		= 0x2;
	public static final int  PAEW_DEV_INFO_COS_VERSION_LEN			= 4;	
	/**
	 * The four info-type values are distinct single bits (1, 2, 8, 16), so any set of them can be
	 * OR-ed into one int without overlap; for example, PIN_STATE | SN is 0x09.
	 */
	public static final int PAEW_DEV_INFOTYPE_PIN_STATE		= 0x01;	
	public static final int PAEW_DEV_INFOTYPE_COS_TYPE		= 0x02;	
	public static final int PAEW_DEV_INFOTYPE_SN				= 0x08;	
	public static final int PAEW_DEV_INFOTYPE_COS_VERSION	= 0x10;
	
	public static final int PAEW_MAX_DEV_COUNT = 16;
	
	/**
	 * Holds raw device information in fixed-size buffers: 32 bytes of serial number and 4 bytes of
	 * COS version, plus a PIN-state byte and a COS-type byte. toString(int) formats every field
	 * except the COS type.
	 */
	public static class PAEW_DevInfo {
		public byte[] 	pbSerialNumber	= new byte[PAEW_DEV_INFO_SN_LEN];
		public byte 	ucPINState;
		public byte		ucCOSType;
		public byte[]	pbCOSVersion	= new byte[PAEW_DEV_INFO_COS_VERSION_LEN];
		
		/**
		 * Maps ucPINState through the five PAEW_DEV_INFO_PIN_ states. Any other byte, such as 4,
		 * gives "unknown".
		 */
		private String getPINState() {
			String szRet = "unknown";
			
			switch ( ucPINState ) {
				case PAEW_DEV_INFO_PIN_INVALID_STATE:
					szRet = "invalid";
					break;
					
				case PAEW_DEV_INFO_PIN_LOGOUT:
					szRet = "logout";
					break;
					
				case PAEW_DEV_INFO_PIN_LOGIN:
					szRet = "login";
					break;
					
				case PAEW_DEV_INFO_PIN_LOCKED:
					szRet = "locked";
					break;
					
				case PAEW_DEV_INFO_PIN_UNSET:
					szRet = "unset";
					break;
					
				default:
					szRet = "unknown";
					break;
			}
			
			return szRet;
		}
		
		/**
		 * Only the value 2 is recognised. The int constant can label a case on a byte because it
		 * is a constant whose value fits in a byte. Every other COS type, 0 included, gives
		 * "unknown".
		 */
		private String getCOSType() {
			String szRet = "unknown";
			
			switch ( ucCOSType ) {
				case PAEW_DEV_INFO_COS_TYPE_CALIBURN:
					szRet = "caliburn";
					break;
					
				default:
					szRet = "unknown";
					break;
			}
			
			return szRet;
		}
		
		/**
		 * Copies the first nSNLen bytes of the 32-byte serial buffer and decodes them with the
		 * platform default charset. nSNLen must be between 0 and PAEW_DEV_INFO_SN_LEN: a larger
		 * value throws ArrayIndexOutOfBoundsException during the copy, and a negative one throws
		 * NegativeArraySizeException. Zero bytes inside the length become NUL characters in the
		 * string, so the caller's length decides where the serial number ends.
		 */
		private String getSerialNumber(int nSNLen) {
			byte[] bySN	= new byte[nSNLen];
			for ( int nIndex=0; nIndex<bySN.length; nIndex++ ) {
				bySN[nIndex] = pbSerialNumber[nIndex];
			}
			return new String(bySN);
		}
		
		/**
		 * Renders all four version bytes, whatever nSNLen was passed to toString.
		 */
		private String getCOSVersion() {
			return CommonUtility.byte2hex(pbCOSVersion);
		}

		/**
		 * Takes a length argument, so it overloads Object.toString() rather than overriding it.
		 * Printing a PAEW_DevInfo directly still gives the default object text. The output looks
		 * like "SN: <first nSNLen bytes> | PIN State: login | COS Version: <byte2hex of the four
		 * version bytes>".
		 */
		public String toString(int nSNLen) {
			StringBuffer stringBuffer;
			// A starting capacity of 0 still works, because StringBuffer grows its storage as text
			// is appended.
			stringBuffer = new StringBuffer(0);
			stringBuffer.append("SN: ");
			stringBuffer.append(getSerialNumber(nSNLen));
			stringBuffer.append(" | ");
			stringBuffer.append("PIN State: ");
			stringBuffer.append(getPINState());
			stringBuffer.append(" | ");
			stringBuffer.append("COS Version: ");
			stringBuffer.append(getCOSVersion());
			
			return stringBuffer.toString();
		}
	}
	
	/**
	 * initContext and initContextWithDevName take a long[] slot whose element type matches the
	 * handle that freeContext and the PIN, fingerprint and device-info natives accept. The int[]
	 * parameters, such as devicesCount, bufLen, outScore and listCount, are one-slot holders,
	 * since Java passes primitives by value and a native can hand numbers back only through array
	 * elements.
	 */
	public static native int initContext(Object context, String deviceName, int deviceType, Object callback, int[] devicesCount, long[] retHandle);
	public static native int freeContext(long handle);
	public static native int getLibraryVersion(byte[] versionBuf, int[] bufLen);
	/**
	 * getDeviceList and initContextWithDevName take a byte device type, the same type as the
	 * PAEW_DEV_TYPE_ constants, whereas initContext takes an int device type.
	 */
	public static native int getDeviceList(Object context, byte byDevNameType, String szDevName, int nBufCount, Object callback, String[] deviceNames, int[] deviceCount);
	public static native int initContextWithDevName(Object context, byte deviceType, String deviceName, Object callback, long[] retHandle);
	public static native int verifyPIN(long handle, int deviceIndex, String szPIN);
	public static native int changePIN(long handle, int deviceIndex, String szOldPIN, String szNewPIN);
	public static native int initPIN(long handle, int deviceIndex, String szPIN);
	public static native int abortFP(long handle, int deviceIndex);
	/**
	 * Fingerprint IDs cross the native boundary as FingerPrintID arrays, with each element a
	 * separate object carrying its own one-byte array. getDevInfo likewise passes a PAEW_DevInfo
	 * array, whose buffers are already sized by their field initializers.
	 */
	public static native int verifyFP(long handle, int deviceIndex, Object callback, FingerPrintID[] outFPID, int[] outScore);
	public static native int getFPList(long handle, int deviceIndex, FingerPrintID[] outFPIDList, int[] listCount);
	public static native int enrollFP(long handle, int deviceIndex, Object callback);
	public static native int calibrateFP(long handle, int deviceIndex);
	public static native int getFPState(long handle, int deviceIndex);
	public static native int getDevInfo(long handle, int deviceIndex, int infoType, PAEW_DevInfo[] devInfo);
	public static native int deleteFP(long handle, int deviceIndex, FingerPrintID[] fpInfoList);
	
	/**
	 * Covers success plus every defined PAEW_RET_ code. A number in a gap, such as 0x80000015, or
	 * any positive value falls to "unknown error type". Use this method rather than
	 * DeviceIo.getDeviceErrorString for codes from this class's natives: 0x80000007 reads "need
	 * pin error" here but "host memory insufficient" there.
	 */
	public static String getReturnString(int nReturnValue) {
		String strResult;
		
		switch (nReturnValue) {
			case PAEW_RET_SUCCESS:
				strResult = "success";
				break;
			case PAEW_RET_UNKNOWN_FAIL:
				strResult = "unknown error";
				break;
			case PAEW_RET_ARGUMENTBAD:
				strResult = "argument bad";
				break;
			case PAEW_RET_HOST_MEMORY:
				strResult = "host memory error";
				break;				
			case PAEW_RET_DEV_ENUM_FAIL:
				strResult = "device enum failed";
				break;
			case PAEW_RET_DEV_OPEN_FAIL:
				strResult = "device open failed";
				break;
			case PAEW_RET_DEV_COMMUNICATE_FAIL:
				strResult = "device communicate failed";
				break;
			case PAEW_RET_DEV_NEED_PIN:
				strResult = "need pin error";
				break;
			case PAEW_RET_DEV_OP_CANCEL:
				strResult = "device operation cancelled";
				break;
			case PAEW_RET_DEV_KEY_NOT_RESTORED:
				strResult = "device key not restored";
				break;
			case PAEW_RET_DEV_KEY_ALREADY_RESTORED:
				strResult = "device key already restored";
				break;
			case PAEW_RET_DEV_COUNT_BAD:
				strResult = "device count bad";
				break;				
			case PAEW_RET_DEV_RETDATA_INVALID:
				strResult = "device returned data invalid";
				break;
			case PAEW_RET_DEV_AUTH_FAIL:
				strResult = "device authentication failed";
				break;
			case PAEW_RET_DEV_STATE_INVALID:
				strResult = "device state invalid";
				break;				
			case PAEW_RET_DEV_WAITING:
				strResult = "device waiting";
				break;	
			case PAEW_RET_DEV_COMMAND_INVALID:
				strResult = "command invalid";
				break;
			case PAEW_RET_DEV_RUN_COMMAND_FAIL:
				strResult = "run command failed";
				break;
			case PAEW_RET_DEV_HANDLE_INVALID:
				strResult = "device handle invalid";
				break;	
				
			case PAEW_RET_COS_TYPE_INVALID:
				strResult = "FW type invalid";
				break;
			case PAEW_RET_COS_TYPE_NOT_MATCH:
				strResult = "FW type not match";
				break;				
			case PAEW_RET_BUFFER_TOO_SAMLL:
				strResult = "buffer too small";
				break;	
			case PAEW_RET_MUTEX_ERROR:
				strResult = "mutex error";
				break;	
			case PAEW_RET_COIN_TYPE_INVALID:
				strResult = "coin type invalid";
				break;				
			case PAEW_RET_NOT_SUPPORTED:
				strResult = "call not supported";
				break;	
			case PAEW_RET_INTERNAL_ERROR:
				strResult = "internal error";
				break;
				
			case PAEW_RET_CRYPTO_ERROR:
				strResult = "crypto error";
				break;	
				
			case PAEW_RET_DEV_TIMEOUT:
				strResult = "timeout";
				break;	
			case PAEW_RET_DEV_PIN_LOCKED:
				strResult = "PIN locked";
				break;
			case PAEW_RET_DEV_PIN_CONFIRM_FAIL:
				strResult = "PIN confirm failed";
				break;
			case PAEW_RET_DEV_PIN_VERIFY_FAIL:
				strResult = "PIN verify failed";
				break;
			case PAEW_RET_DEV_CHECKDATA_FAIL:
				strResult = "device check data failed";
				break;
			case PAEW_RET_DEV_DEV_OPERATING:
				strResult = "device is on operating";
				break;
			case PAEW_RET_DEV_PIN_UNINIT:
				strResult = "PIN not inited";
				break;
			case PAEW_RET_DEV_BUSY:
				strResult = "device busy";
				break;
			case PAEW_RET_DEV_ALREADY_AVAILABLE:
				strResult = "device already available, don't need to abort";
				break;
			case PAEW_RET_DEV_DATA_NOT_FOUND:
				strResult = "device data not found";
				break;
			case PAEW_RET_DEV_SENSOR_ERROR:
				strResult = "device sensor error";
				break;
			case PAEW_RET_DEV_STORAGE_ERROR:
				strResult = "device storage error";
				break;
			case PAEW_RET_DEV_STORAGE_FULL:
				strResult = "device storage full";
				break;
			case PAEW_RET_DEV_FP_COMMON_ERROR:
				strResult = "finger print command error";
				break;
			case PAEW_RET_DEV_FP_REDUNDANT:
				strResult = "redundant fingerprint";
				break;
			case PAEW_RET_DEV_FP_GOOG_FINGER:
				strResult = "good fingerprint";
				break;
			case PAEW_RET_DEV_FP_NO_FINGER:
				strResult = "not fingerprint";
				break;
			case PAEW_RET_DEV_FP_NOT_FULL_FINGER:
				strResult = "not full fingerprint";
				break;
			case PAEW_RET_DEV_FP_NO_FINGER_FEATURE:
				strResult = "no fingerprint feature";
				break;
			case PAEW_RET_DEV_FP_BAD_IMAGE:
				strResult = "bad fingerprint image";
				break;
			case PAEW_RET_DEV_TYPE_INVALID:
				strResult = "device type invalid";
				break;
			case PAEW_RET_AUTH_CANCEL:
				strResult = "current auth cancel";
				break;
			case PAEW_RET_DATA_LEN_ERROR:
				strResult = "return data length error";
				break;
			case PAEW_RET_AUTH_TYPE_INVALID:
				strResult = "authenticate type invalid";
				break;
			case PAEW_RET_DEV_FUNC_INVALID:
				strResult = "device function invalid";
				break;
			case PAEW_RET_IN_DATA_INVALID:
				strResult = "input data invalid";
				break;
				
			// This default text differs from DeviceIo's "unknown error code", so an unknown-code
			// message shows which of the two tables produced it.
			default:
				strResult = "unknown error type";
				break;
		}
		return strResult;
	}
}
