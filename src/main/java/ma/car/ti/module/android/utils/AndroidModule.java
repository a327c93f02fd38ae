/*
 * Gives Titanium scripts a way to send the current activity's task to the background, and logs a
 * debug line once when the app is created.
 */
package ma.car.ti.module.android.utils;

import android.app.Activity;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module
public class AndroidModule extends KrollModule {
    private static final String TAG = "CarmaAndroidUtils";

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "Carma Android Utils Module has been created.", Log.DEBUG_MODE);
    }

    @Kroll.method
    public boolean moveTaskToBack(boolean nonRoot) {
        // With no current activity nothing happens and false is returned; otherwise true is
        // returned whatever moveTaskToBack itself reports.
        Activity activity = getActivity();
        if(activity == null) {
            return false;
        }
        else {
            activity.moveTaskToBack(nonRoot);
            return true;
        }
    }
}
