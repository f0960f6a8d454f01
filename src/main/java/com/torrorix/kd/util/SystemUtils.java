/*
 * Static helpers for byte conversion, byte-array comparison and reading the platform API level.
 */
package com.torrorix.kd.util;

import android.os.Build;
import android.util.Log;

public class SystemUtils {

	/**
	 * 将短整数转换为字节数组,小端序
	 * 
	 * @param s
	 *            要转换为字节数组的短整数
	 * @return 转换后的字节数组
	 */
	public static byte[] shortToBytes(short s) {
		byte[] bs = new byte[2];
		for (int i = 0; i < bs.length; i++) {
			// Byte i takes bits 8i to 8i+7, low byte first, so 0x1234 gives {0x34, 0x12}.
			bs[i] = (byte) (s >> (8 * i));
		}
		return bs;
	}

	/**
	 * 判断两个字节数组是否相等
	 * 
	 * @param b1 第一个字节数组
	 * @param b2 第二个字节数组
	 * @return 如果两个字节数组相同，则返回为true；否则返回false
	 */
	public static boolean arraysEqual(byte[] b1, byte[] b2) {
		boolean equal = false;
		// Arrays of different lengths are unequal at once, and otherwise the first differing byte
		// returns false.
		if (b1.length == b2.length) {
			for (int i = 0; i < b1.length; i++) {
				if (b1[i] != b2[i])
					return equal;
			}
			equal = true;
		}
		return equal;
	}

	/**
	 * 获取SDK版本号
	 * 
	 * @return SDK版本号,出错时返回-1
	 */
	public static int getSdkVersion() {
		int sdkVersion;
		try {
			sdkVersion = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			Log.i("", e.toString());
			sdkVersion = -1;
		}
		return sdkVersion;
	}
}
