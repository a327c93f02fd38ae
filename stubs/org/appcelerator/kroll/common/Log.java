// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll.common;

/**
 * Titanium's log, written onto android.util.Log. DEBUG_MODE messages show only in debug mode.
 */
public class Log {
	public static final String DEBUG_MODE = "DEBUG_MODE";

	public static boolean isDebugModeEnabled() {
		return android.util.Log.isLoggable("TiAPI", android.util.Log.DEBUG);
	}

	public static int v(String tag, String msg) {
		return android.util.Log.v(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int d(String tag, String msg, String mode) {
		return DEBUG_MODE.equals(mode) && !isDebugModeEnabled() ? 0 : d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable t) {
		return android.util.Log.e(tag, msg, t);
	}
}
