// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium.util;

/**
 * Titanium's older log, written onto android.util.Log.
 */
public class Log {
	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}
}
