/*
 * Static helpers for geofence comparison and validity, Play Services availability, and private app
 * directories and files. Geofences count as the same, or as placed, within the 1-metre tolerances
 * RADIUS_ERROR and DISTANCE_ERROR. Each directory getter creates its folder on demand.
 */
package ma.car.ti.module.location.tracker.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;

import ma.car.ti.module.location.tracker.vo.Geofence;

public class ModuleUtil {

    private static final String LOG_DIR_NAME = "log";
    private static final String CACHE_DIR_NAME = "cache";

    /**
     * If the difference of radius of 2 geofences is not more than this error value, 2 geofences are considered to be same.
     */
    public static final float RADIUS_ERROR = 1f;
    /**
     * If the distance between centers of 2 geofences is not more than this error value, 2 geofences are considered to be same.
     */
    public static final float DISTANCE_ERROR = 1f;

    public static boolean isTheSameLocation(Geofence a, Geofence b) {
        if (a == null || b == null) {
            // Two nulls are the same, and a null is never the same as a non-null geofence.
            return a == b;
        }
        float[] distance = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b
                .getLongitude(), distance);
        // Both tolerances must hold. Centres 0.8 m apart with radii 100 and 100.5 are the same;
        // centres 1.5 m apart are not, whatever the radii.
        return !(distance[0] > DISTANCE_ERROR ||
                Math.abs(a.getRadius() - b.getRadius()) > RADIUS_ERROR);
    }

    public static boolean isEligible(Geofence geofence) {
        // Ids of zero or below are rejected first.
        if (geofence == null || geofence.getId() <= 0) {
            return false;
        }

        // A radius under one metre is rejected, for example 0.5.
        if (geofence.getRadius() < RADIUS_ERROR) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(), 0, 0, distance);
        // A centre within one metre of latitude 0, longitude 0 is rejected, so a geofence with
        // both coordinates left at 0 never qualifies.
        return !(distance[0] <= DISTANCE_ERROR);
    }

    public static boolean isGooglePlayServiceAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public static File getLogDir(Context context) {
        File rc = context.getDir(LOG_DIR_NAME, Context.MODE_PRIVATE);
        checkAndCreateIfNeed(rc);
        return rc;
    }

    public static File getCacheDir(Context context) {
        File rc = context.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
        checkAndCreateIfNeed(rc);
        return rc;
    }

    /**
     * A missing file is created empty, and an IOException from creating it reaches the caller.
     */
    public static File getFile(File dir, String name) throws IOException {
        File rc = new File(dir, name);
        if (!rc.exists()) {
            rc.createNewFile();
        }
        return rc;
    }

    private static void checkAndCreateIfNeed(File dir) {
        if (!dir.exists()) {
            dir.mkdir();
        } else if (!dir.isDirectory()) {
            // When a plain file sits at the directory's path, it is deleted and a directory is
            // made in its place.
            dir.delete();
            dir.mkdir();
        }
    }

}
