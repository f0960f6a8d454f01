package com.torrorix.kd.util;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torrorix.kd.bean.ShippingInfo;

/**
 * 字符串、字节与界面的常用工具类(字节序均为小端序,与设备数据帧一致)
 */
public class StringUtil {

	/**
	 * 将指定的文本按照某分隔符分成文本数组
	 * 
	 * @param text 需要分割的文本
	 * @param split 分隔符
	 * @return 分割后的文本数组
	 */
	public static String[] split(String text, String split) {
		// A null text or separator gives null, not an empty array.
		if (text == null || split == null) {
			return null;
		}

		ArrayList<String> arrayList = new ArrayList<String>();
		int end = -1;
		do {
			// Adjacent or trailing separators produce empty strings, e.g. "a,,b," split on ","
			// gives ["a","","b",""]; text without the separator gives a one-element array.
			end = text.indexOf(split);
			if (end == -1) {
				arrayList.add(text);
				break;
			}
			arrayList.add(text.substring(0, end));
			// The search continues in the text after the separator just found.
			text = text.substring(end + split.length());
		} while (true);

		return arrayList.toArray(new String[0]);
	}

	/**
	 * 两个字节转换为无符号整数,小端序
	 * 
	 * @param b 两个字节的数组
	 * @return 转换后的整数
	 */
	public static int bytesToInt(byte[] b) {
		// Only b[0] and b[1] are read, giving 0 to 65535. For example, {0x34, 0x12} gives 0x1234 =
		// 4660.
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
	}

	/**
	 * 从指定位置取四个字节转换为整数,小端序
	 * 
	 * @param b 字节数组
	 * @param offset 起始位置
	 * @return 转换后的整数
	 */
	public static int bytesToInt(byte[] b, int offset) {
		// Needs offset + 3 inside the array. The top byte carries the sign, so FF FF FF FF gives
		// -1.
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
	}

	/**
	 * 两个字节转换为短整数,小端序(与SystemUtils.shortToBytes互逆)
	 * 
	 * @param b 两个字节的数组
	 * @return 转换后的短整数,数组为null时返回0
	 */
	public static short bytesToShort(byte[] b) {
		if (b == null) {
			return 0;
		}
		// The short cast keeps the sign: {0xFF, 0xFF} gives -1 here but 65535 from bytesToInt.
		return (short) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
	}

	/**
	 * 从指定位置取四个字节转换为浮点数,小端序IEEE 754
	 * 
	 * @param b 字节数组
	 * @param offset 起始位置
	 * @return 转换后的浮点数
	 */
	public static float bytesToFloat(byte[] b, int offset) {
		// Reinterprets the bits, so bytes 00 00 80 3F give 1.0f.
		return Float.intBitsToFloat(bytesToInt(b, offset));
	}

	/**
	 * 浮点数转换为四个字节,小端序IEEE 754
	 * 
	 * @param f 浮点数
	 * @return 四个字节的数组
	 */
	public static byte[] floatToBytes(float f) {
		int bits = Float.floatToIntBits(f);
		byte[] bs = new byte[4];
		for (int i = 0; i < bs.length; i++) {
			// Byte 0 is the lowest 8 bits, so 1.0f gives 00 00 80 3F, the inverse of bytesToFloat.
			bs[i] = (byte) (bits >> (8 * i));
		}
		return bs;
	}

	/**
	 * 将十六进制文本转换为字节数组
	 * 
	 * @param hex 十六进制文本,每两个字符一个字节
	 * @param byteCount 要转换的字节数
	 * @return 字节数组;文本不足或含非十六进制字符时抛出异常
	 */
	public static byte[] hexStringToBytes(String hex, int byteCount) {
		byte[] bs = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) {
			// Only the first 2 * byteCount characters are read, and any further text is ignored.
			// "FF" becomes the byte -1.
			bs[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bs;
	}

	/**
	 * 在已配对设备列表中查找MAC地址(设备的MAC保存在phone字段)
	 * 
	 * @param devices 已配对设备列表
	 * @param mac MAC地址
	 * @return 第一个MAC相同(不区分大小写)的位置,找不到时返回-1
	 */
	public static int findDeviceIndex(ArrayList<ShippingInfo> devices, String mac) {
		for (int i = 0; i < devices.size(); i++) {
			// A null mac matches nothing, so the result is -1.
			if (devices.get(i).getMacAddress().equalsIgnoreCase(mac)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 文本中是否能找到正则表达式的匹配
	 * 
	 * @param text 文本
	 * @param regex 正则表达式
	 * @return 找到匹配时返回true;表达式有误时返回false
	 */
	public static boolean containsPattern(String text, String regex) {
		try {
			// find() matches anywhere in the text, not the whole text. The pattern is compiled on
			// every call.
			return Pattern.compile(regex).matcher(text).find();
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param activity 当前界面
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * 获取应用的版本名称
	 * 
	 * @param context 上下文
	 * @return 版本名称,取不到时返回""
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// The failure path returns "", never null.
			return "";
		}
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @param context 上下文
	 * @return 屏幕宽度(像素)
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * dip转换为像素
	 * 
	 * @param context 上下文
	 * @param dip dip值
	 * @return 像素值
	 */
	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 is 4.5, plus
		// 0.5 is 5.0, giving 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 以RGB_565读取图片资源作为背景,节省内存
	 * 
	 * @param context 上下文
	 * @param resId 图片资源ID
	 * @return 背景图
	 */
	public static Drawable loadBackground(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel instead of four and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * 截取当前界面
	 * 
	 * @param activity 当前界面
	 * @return 界面的截图
	 */
	public static Bitmap takeScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out. A zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
