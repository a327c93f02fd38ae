/*
 * Thin wrappers over android.util.Log, one per priority, each writing only when Log.isLoggable
 * allows that priority for the tag.
 */
package ma.car.ti.module.location.service;

import android.util.Log;

public class LogUtil {

	/**
	 * Tag shared by both services for per-fix trace messages.
	 */
	public static final String LOCATION_CHANGE_TAG = "OnLocationChanged";

	public static void trace(String tag, String msg) {
		// Verbose output is dropped unless the tag's loggable level has been lowered, since
		// Android's default loggable level is INFO.
		println(Log.VERBOSE, tag, msg);
	}

	public static void debug(String tag, String msg) {
		println(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		println(Log.INFO, tag, msg);
	}

	public static void warn(String tag, String msg) {
		println(Log.WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		println(Log.ERROR, tag, msg);
	}

	public static void severe(String tag, String msg) {
		println(Log.ASSERT, tag, msg);
	}

	public static void trace(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, msg, t);
		}
	}

	public static void debug(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg, t);
		}
	}

	public static void info(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, msg, t);
		}
	}

	public static void warn(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, msg, t);
		}
	}

	public static void error(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg, t);
		}
	}

	public static void severe(String tag, String msg, Throwable t) {
		if (Log.isLoggable(tag, Log.ASSERT)) {
			// The throwable variant goes through Log.wtf, while severe without a throwable prints
			// a plain ASSERT-priority line.
			Log.wtf(tag, msg, t);
		}
	}

	public static void println(int priority, String tag, String msg) {
		// The level check is done here so every message-only method shares it.
		if (Log.isLoggable(tag, priority)) {
			Log.println(priority, tag, msg);
		}
	}

}
