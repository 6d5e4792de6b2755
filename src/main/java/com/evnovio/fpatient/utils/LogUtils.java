/*
 * Writes to the Android log only when the boolean manifest meta-data "log_switch" is true; when it
 * is absent or false nothing is logged. Each call reads the switch again through
 * CommonUtils.getBooleanMetaValue, which queries the package manager every time. The one-argument
 * methods tag with this class's name, and the two-argument methods use the caller's tag.
 */
package com.evnovio.fpatient.utils;

import android.util.Log;

/**
 * 日志打印
 *
 */
public class LogUtils {
	private static final String LOG_SWITCH = "log_switch";

	private static final String TAG = LogUtils.class.getSimpleName();

	public static void debug(String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.d(TAG, msg);
		}
	}

	public static void error(String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.e(TAG, msg);
		}
	}

	public static void warn(String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.w(TAG, msg);
		}
	}

	public static void info(String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.i(TAG, msg);
		}
	}

	public static void verbose(String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.v(TAG, msg);
		}
	}

	/**
	 * The TAG parameter shadows the static field, so the caller's tag is used.
	 */
	public static void debug(String TAG, String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.d(TAG, msg);
		}
	}

	public static void error(String TAG, String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.e(TAG, msg);
		}
	}

	public static void warn(String TAG, String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.w(TAG, msg);
		}
	}

	public static void info(String TAG, String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.i(TAG, msg);
		}
	}

	public static void verbose(String TAG, String msg) {
		if (CommonUtils.getBooleanMetaValue(LOG_SWITCH)) {
			Log.v(TAG, msg);
		}
	}
}
