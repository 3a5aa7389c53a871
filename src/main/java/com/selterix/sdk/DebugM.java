package com.selterix.sdk;

import android.util.Log;

/**
 * The SDK's log, under AppConfig.DEBUG_TAG; silent while AppConfig.IGNORE_LOG is set.
 */
class DebugM {

	/**
	 * Writes the values separated by spaces, for example Log("cmd : ", "Login").
	 */
	public static void Log(Object... values) {
		// String.valueOf turns a null value into "null" instead of throwing; with no values the
		// line is empty.
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(String.valueOf(value));
		}
		d(sb.toString());
	}

	public static void i(String sMsg) {
		// Every level goes through the same IGNORE_LOG check.
		if (!AppConfig.IGNORE_LOG)
			Log.i(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void d(String sMsg) {
		if (!AppConfig.IGNORE_LOG)
			Log.d(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void e(String sMsg) {
		if (!AppConfig.IGNORE_LOG)
			Log.e(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}

	public static void w(String sMsg) {
		if (!AppConfig.IGNORE_LOG)
			Log.w(AppConfig.DEBUG_TAG, String.valueOf(sMsg));
	}
}
