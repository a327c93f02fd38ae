/*
 * Titanium module with no instance behaviour; its static app-creation hook only logs one debug
 * line under its tag.
 */
package ma.car.ti.module.tandemscroll.android;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TandemscrollModule extends KrollModule {

    private static final String TAG = "TandemscrollModule";

    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "inside onAppCreate");
    }
}
