/*
 * Lets scripts open the platform share flow. share turns an options map into a ShareProxy, builds
 * an ACTION_SEND intent from it and launches that intent for a result. ShareResultHandler later
 * reports the outcome through the proxy's success, error and callback functions, using the key,
 * state and code constants declared here. createShare only builds the proxy and launches nothing,
 * so a script can prepare options ahead of time.
 */
package ma.car.ti.module.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module
public class CarmaNativeShareModule extends KrollModule {

    /**
     * Keys and state values of the result map that ShareResultHandler passes to script functions.
     */
    public static final String KEY_STATE = "state";
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_SUCCESS = "SUCCESS";
    /**
     * Request code attached to every share launch; ShareResultHandler only logs it.
     */
    public static final int REQUEST_CODE = 13063;

    /**
     * Error Code
     */
    public static final int ERROR_CANCELLED = 601;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_UNKNOWN = 701;


    /**
     * Success Code
     */
    public static final int SUCCESS = 200;

    private static final String TAG = "CarmaNativeShareModule";

    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "Native module loaded.");
    }

    @Kroll.method
    public void share(HashMap options){
        ShareProxy proxy = new ShareProxy(options);
        Intent intent = this.getIntent(this.getActivity(), proxy);

        // The current activity must implement TiActivitySupport, or this cast throws
        // ClassCastException.
        TiActivitySupport activity = (TiActivitySupport) TiApplication.getAppCurrentActivity();
        activity.launchActivityForResult(intent, REQUEST_CODE, new ShareResultHandler(proxy));

    }

    @Kroll.method
    public ShareProxy createShare(HashMap options) {
    	return new ShareProxy(options);
    }

    private Intent getIntent(Context context, ShareProxy proxy){
        Intent sendIntent = proxy.toSendIntent();

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

        Intent intent = sendIntent;
        // Wraps the send intent in a chooser only when more than one activity can take it. With
        // one match or none, the send intent is launched as is; for example, a single matching
        // mail app opens directly with no chooser.
        if (activities.size() > 1) {
            intent  = Intent.createChooser(sendIntent, proxy.getChooserTitle());
        }
        return intent;
    }

}
