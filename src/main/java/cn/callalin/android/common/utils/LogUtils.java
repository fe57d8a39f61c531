package cn.callalin.android.common.utils;

import android.util.Log;

/**
 * Thin pass-through to android.util.Log at the info and warning levels.
 */
public class LogUtils {

	private LogUtils() {
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}
}
