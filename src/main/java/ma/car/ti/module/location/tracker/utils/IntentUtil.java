/*
 * Holds the broadcast action names and builds a broadcast PendingIntent with a fixed request code.
 */
package ma.car.ti.module.location.tracker.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class IntentUtil {

    public static final int RC_GEOFENCE_TRANSITION = 13314;

    public static final String ACTION_LOCATION_UPDATE = "ma.car.ti.module.location.tracker.action.LOCATION_UPDATE";

    public static final String ACTION_GEOFENCE_TRANSITION = "ma.car.ti.module.location.tracker.action.GEOFENCE_TRANSITION";

    public static PendingIntent getBroadcastPendingIntent(Context context, Intent intent) {
        // Every PendingIntent built here shares RC_GEOFENCE_TRANSITION, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent rather than creating a second
        // one.
        return PendingIntent.getBroadcast(context, RC_GEOFENCE_TRANSITION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
