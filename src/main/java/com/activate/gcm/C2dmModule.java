/*
 * Titanium module whose only behaviour is a static app-creation hook that writes one debug line
 * under its tag.
 */
package com.activate.gcm;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class C2dmModule extends KrollModule
{
    private static final String TAG = "C2dmModule";

    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
    }
}
