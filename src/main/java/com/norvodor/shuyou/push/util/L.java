/*
 * Logs info messages under one tag while the static debug switch is on.
 */
package com.norvodor.shuyou.push.util;

import android.util.Log;

/**
 * 日志工具
 */
public class L {

	public static boolean isDebug = true;
	private static final String TAG = "shuyou";

	public static void i(String msg) {
		if (isDebug)
			Log.i(TAG, msg);
	}
}
