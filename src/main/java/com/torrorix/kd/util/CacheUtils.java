package com.torrorix.kd.util;

import java.io.File;
import java.util.Locale;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 缓存工具类
 */
public class CacheUtils {

	/**
	 * 获取应用缓存(内部缓存目录与图片缓存目录)的大小. The image loader's disk cache (MApplication) is
	 * the app's folder on external storage, which holds the external cache folder, or else the
	 * internal cache folder itself.
	 * 
	 * @param context 上下文
	 * @return 便于阅读的大小,如"1.25MB"
	 */
	public static String getCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		File imageCacheDir = ImageLoader.getInstance().getDiskCache().getDirectory();
		// When the image cache is the internal cache folder itself, it was already counted, and
		// adding it again would double the size.
		if (!imageCacheDir.equals(context.getCacheDir())) {
			size += getFolderSize(imageCacheDir);
		}
		return formatSize(size);
	}

	private static long getFolderSize(File file) throws Exception {
		long size = 0;
		// listFiles returns null for a missing or unreadable folder, which counts as 0 bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					size += getFolderSize(f);
				} else {
					size += f.length();
				}
			}
		}
		return size;
	}

	private static String formatSize(long size) {
		// Each unit is 1024 of the one below: 1023 bytes gives "1023B", 1536 gives "1.50KB", and
		// 1048576 gives "1.00MB". Locale.US keeps the decimal mark a dot.
		double kb = size / 1024.0;
		if (kb < 1) {
			return size + "B";
		}
		double mb = kb / 1024;
		if (mb < 1) {
			return String.format(Locale.US, "%.2fKB", kb);
		}
		double gb = mb / 1024;
		if (gb < 1) {
			return String.format(Locale.US, "%.2fMB", mb);
		}
		return String.format(Locale.US, "%.2fGB", gb);
	}
}
