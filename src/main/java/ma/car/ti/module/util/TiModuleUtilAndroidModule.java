/*
 * Exposes URL signing through a Kroll module, logging each call and handing the work to UrlSigner.
 */
package ma.car.ti.module.util;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TiModuleUtilAndroidModule extends KrollModule {
    private static final String TAG = "TiModuleUtilAndroidModule";

    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "inside onAppCreate");
    }

    /**
     * Returns null when the URL cannot be parsed or signed.
     */
    public String urlSigner(String url) {
        Log.d(TAG, "urlSigner called: " + url);
        return UrlSigner.signRequest(url);
    }
}
