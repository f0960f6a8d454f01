package com.torrorix.kd.util;

import android.os.Environment;

/**
 * 应用常量
 */
public class AppConstants {

	/** 遥控码数据(<KeyID>.bin)的保存目录,在应用目录KeyDiyEntry之下 */
	public static final String CODE_DATA_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/KeyDiyEntry/kdCodeData/";
}
