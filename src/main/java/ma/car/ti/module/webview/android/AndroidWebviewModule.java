/*
 * Kroll module whose static app-creation hook does nothing.
 */
package ma.car.ti.module.webview.android;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class AndroidWebviewModule extends KrollModule {

    public static void onAppCreate(TiApplication app) {
    }
}
