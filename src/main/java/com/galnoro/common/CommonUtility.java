/*
 * Hex conversion helpers plus two callback interfaces: enumCallback receives discovered device
 * names with a parallel array of type codes, and heartBeatCallback receives connection-state
 * changes and raw heartbeat bytes.
 */
package com.galnoro.common;

/**
 * 十六进制工具与设备回调接口 (名称和签名须保持不变，原生库按名查找)。
 */
public class CommonUtility {

	public interface enumCallback {
		void discoverDevice(String[] deviceNames, int[] devTypes);
	}

	public interface heartBeatCallback {
		void pushConnectState(boolean connected);

		void pushHeartBeatData(byte[] data);
	}

	/**
	 * 每字节两位大写十六进制；null 得到 ""。
	 */
	public static String byte2hex(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Masking with 0xFF gives 0..255, so a negative byte such as -1 prints as FF.
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 十六进制串的无符号值，如 "0A" 得 10。
	 */
	public static int hexStringToAlgorism(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/**
	 * 每两位十六进制 (大小写均可) 转一个字节，奇数长度时最后一位忽略。
	 */
	public static byte[] hexStringToUnsignByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The high digit is shifted into the upper nibble, e.g. "7f" gives 0x7F.
			bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
		}
		return bytes;
	}
}
