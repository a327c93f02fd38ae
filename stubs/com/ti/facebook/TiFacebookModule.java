// Stand-in for the third-party Titanium module com.ti.facebook (a sign-in service): only its start hook.
package com.ti.facebook;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TiFacebookModule extends KrollModule {
	private static final String TAG = "TiFacebookModule";

	public static void onAppCreate(TiApplication app) {
		Log.d(TAG, "Facebook module created; no sign-in service here.");
	}
}
