/*
 * Exposes geofence and location-monitoring controls to Titanium JavaScript and forwards each call
 * to the shared LocationTrackerImp instance. When an argument dictionary carries the user id,
 * token and base URI, config first compares them with the stored API settings and pushes changed
 * ones to storage, CarmaApiEntryPoint and the tracker. monitorZones builds Geofence objects from
 * the arguments and injects them right away if the tracker is started, fails if it is stopped, and
 * otherwise waits for the next state change. Manual monitors are keyed by a caller-supplied
 * monitoringId or by an id generated from a per-module counter. Results reach JavaScript through
 * optional success and error callbacks that run asynchronously.
 */
package ma.car.ti.module.location.tracker;

import android.app.Activity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ma.car.ti.module.location.tracker.backend.CarmaApi;
import ma.car.ti.module.location.tracker.backend.CarmaApiEntryPoint;
import ma.car.ti.module.location.tracker.service.LocationRequestLevel;
import ma.car.ti.module.location.tracker.service.LocationTrackerStarter;
import ma.car.ti.module.location.tracker.vo.Geofence;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="CarmaGeofenceService", id="ma.car.ti.gps.geofence")
public class CarmaGeofenceServiceModule extends KrollModule {

    public static final String TAG = "CarmaLocationTracker";
    public static final int ERROR_EMPTY_ZONES = 1;
    /**
     * Evaluates to 2; it is passed to the error callback when the tracker is stopped or fails to
     * reach STARTED.
     */
    public static final int ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE = ERROR_EMPTY_ZONES + 1;
    private static final String PROPERTY_KEY_ERROR_CODE = "code";
    private static final String PROPERTY_KEY_GEOFENCES = "geofences";
    private static final String PROPERTY_KEY_MONITOR_ID = "monitoringId";
    private static final String PROPERTY_KEY_ACCURACY = "accuracy";
    private static final String PROPERTY_KEY_ACCURACY_LEVEL = "accuracyLevel";
    /**
     * MessageFormat pattern for generated monitor ids: counter 0 gives "__monitor_0".
     */
    private static final String REFERENCE_ID_FORMAT = "__monitor_{0}";
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Per-module counter for generated ids, starting at 0; getAndIncrement gives each call a
     * distinct value even across threads.
     */
    private final AtomicInteger currentRefId = new AtomicInteger();

    @Override
    protected void initActivity(Activity activity) {
        super.initActivity(activity);
        if (activity != null && isInitialized.compareAndSet(false, true)) {
        }
    }

    public static void onAppCreate(TiApplication app) {
        LocationTrackerStarter.start(app.getApplicationContext());
        Log.d(TAG, "Carma Location Tracker module created.");
    }

    @Kroll.method
    public void config(@Kroll.argument(optional = false) KrollDict arguments) {
        // API settings are applied only when all three keys are present; a partial set is silently
        // ignored.
        if (hasApiInfoIncluded(arguments)) {
            CarmaApi api = CarmaApi.newInstance(arguments);
            config(api);
        }
    }

    @Kroll.method
    public void monitorZones(@Kroll.argument(optional = false) final KrollDict arguments) {
        if (hasApiInfoIncluded(arguments)) {
            CarmaApi api = CarmaApi.newInstance(arguments);
            config(api);
        }
        final KrollFunction onSuccess = (KrollFunction) arguments.get("success");
        final KrollFunction onError = (KrollFunction) arguments.get("error");
        // Only the key's presence is checked, so a geofences entry with no items still reaches
        // buildZones and injects an empty list.
        if (!arguments.containsKey(PROPERTY_KEY_GEOFENCES)) {
            Log.w(TAG, "empty monitor zones, ignore current setup...");
            notifyOnError(onError, ERROR_EMPTY_ZONES);
        } else {
            final List<Geofence> geofences = buildZones(arguments);
            // Branches on the tracker's current state: inject now, fail immediately, or defer
            // until the state next changes.
            if (LocationTrackerImp.getInstance().isStarted()) {
                injectZones(arguments, geofences);
                if (onSuccess != null)
                    onSuccess.callAsync(getKrollObject(), new HashMap(0));
            } else if (LocationTrackerImp.getInstance().isStopped()) {
                Log.e(TAG, "Can not monitor zones because location tracker service has been stopped.");
                notifyOnError(onError, ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE);
            } else {
                LocationTrackerImp.getInstance().addOnStateChangedListener(new LocationTracker.OnStateChangedListener() {
                    @Override
                    public void onStateChanged(LocationTracker.ServiceState current, LocationTracker.ServiceState previous, Object options) {
                        // Removing itself first makes the listener react to one state change only,
                        // so it cannot inject the same zones twice.
                        LocationTrackerImp.getInstance().removeOnStateChangedListener(this);
                        // Any state other than STARTED, including another STARTING, is reported as
                        // ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE.
                        if (current == LocationTracker.ServiceState.STARTED) {
                            injectZones(arguments, geofences);
                            if (onSuccess != null)
                                onSuccess.callAsync(getKrollObject(), new HashMap(0));
                        } else {
                            Log.e(TAG, "Can not monitor zones because location tracker service was not started properly.");
                            notifyOnError(onError, ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares the requested settings with the ones rebuilt by createFromSP; when they are equal
     * nothing is persisted or reconfigured.
     */
    private void config(CarmaApi dest) {
        CarmaApi src = CarmaApi.createFromSP(getActivity());
        if (!dest.equals(src)) {
            dest.persist(getActivity());
            CarmaApiEntryPoint.getInstance(getActivity()).config(dest);
            if (LocationTrackerImp.getInstance() != null)
                LocationTrackerImp.getInstance().config(dest);
        }
    }

    @Kroll.method
    public void stopMonitoringAllZones() {
        LocationTrackerImp.getInstance().clearAllAutomaticMonitorZones();
    }

    @Kroll.method
    public int startLocationMonitoring(@Kroll.argument(optional = false) HashMap arguments) {
        Log.v(TAG, "Start Location monitor with " + arguments + "...");
        LocationTrackerImp.getInstance().addManualTracker(getManualMonitorId(arguments), getLocationRequestLevel(arguments));
        return 0;
    }

    private String getManualMonitorId(HashMap arguments) {
        // Any monitoringId value is turned into its string form, so 7 and "7" name the same
        // monitor.
        return arguments.containsKey(PROPERTY_KEY_MONITOR_ID) ? arguments.get(PROPERTY_KEY_MONITOR_ID).toString() : generateMonitorId();
    }

    @Kroll.method
    public void stopLocationMonitoring(@Kroll.argument(optional = true) HashMap arguments) {
        // if no arguments passed, just clean up the all location monitors...
        if (arguments == null || arguments.isEmpty()) {
            stopAllLocationMonitoring();
        } else {
            // otherwise, clean up a specific manual location monitor...
            Log.v(TAG, "Stop the manual location monitor by id...");
            // A non-empty map without monitoringId does nothing, unlike a null or empty map, which
            // clears every manual monitor.
            if (arguments.containsKey(PROPERTY_KEY_MONITOR_ID)) {
                LocationTrackerImp.getInstance().removeManualTracker(arguments.get(PROPERTY_KEY_MONITOR_ID).toString());
            }
        }
    }

    @Kroll.method
    public void stopAllLocationMonitoring() {
        Log.v(TAG, "Stop all manual location monitors...");
        LocationTrackerImp.getInstance().clearManualTrackers();
    }

    @Kroll.method
    public void flush(@Kroll.argument(optional = true) KrollFunction callback) {
        Log.d(TAG, "flush");
        LocationTrackerImp.getInstance().flush();
        if (callback != null) {
            callback.callAsync(getKrollObject(), new HashMap(0));
        }
    }

    private String generateMonitorId() {
        // The counter is turned into a String before formatting so MessageFormat does not add
        // grouping: 1000 gives "__monitor_1000", not "__monitor_1,000".
        String counter = currentRefId.getAndIncrement() + "";
        return MessageFormat.format(REFERENCE_ID_FORMAT, counter);
    }

    private LocationRequestLevel getLocationRequestLevel(HashMap arguments) {
        // Defaults to power saver when accuracyLevel is absent; a value whose string form is not
        // an integer makes parseInt throw NumberFormatException.
        int level = LocationRequestLevel.LOCATION_REQUEST_PRIORITY_POWER_SAVER;
        if (arguments.containsKey(PROPERTY_KEY_ACCURACY_LEVEL)) {
            level = Integer.parseInt(arguments.get(PROPERTY_KEY_ACCURACY_LEVEL).toString());
        }
        return LocationRequestLevel.getById(level);
    }

    private void notifyOnError(KrollFunction onError, int error) {
        if (onError != null) {
            // The error callback gets a map such as {code: 1}; with no callback the error is only
            // logged by the caller, if at all.
            HashMap map = new HashMap();
            map.put(PROPERTY_KEY_ERROR_CODE, error);
            onError.callAsync(this.getKrollObject(), map);
        }
    }

    private boolean hasApiInfoIncluded(KrollDict arguments) {
        return arguments.containsKey(CarmaApi.USER_ID_KEY)
                && arguments.containsKey(CarmaApi.USER_TOKEN_KEY)
                && arguments.containsKey(CarmaApi.BASE_URI_KEY);
    }

    protected void injectZones(KrollDict arguments, List<Geofence> geofences) {
        // Zones default to high accuracy and read the "accuracy" key, unlike manual monitors,
        // which default to power saver and read "accuracyLevel".
        int level = LocationRequestLevel.LOCATION_REQUEST_PRIORITY_HIGH;
        if (arguments.containsKey(PROPERTY_KEY_ACCURACY)) {
            level = Integer.parseInt(arguments.get(PROPERTY_KEY_ACCURACY).toString());
        }
        LocationTrackerImp.getInstance().addAutomaticMonitorZones(geofences, LocationRequestLevel.getById(level));
    }

    private List<Geofence> buildZones(KrollDict arguments) {
        // The shared immutable empty list is returned when the nested array is null or empty.
        List<Geofence> geofences = Collections.emptyList();
        // Expects arguments.geofences to be a map whose own geofences entry is an Object[] of
        // maps; any other shape throws ClassCastException.
        Object[] items = (Object[]) ((HashMap) arguments.get(PROPERTY_KEY_GEOFENCES)).get(PROPERTY_KEY_GEOFENCES);
        if (items != null && items.length != 0) {
            geofences = new ArrayList<Geofence>(items.length);
            for (Object item : items) {
                geofences.add(Geofence.newInstance((HashMap) item));
            }
        }
        return geofences;
    }
}
