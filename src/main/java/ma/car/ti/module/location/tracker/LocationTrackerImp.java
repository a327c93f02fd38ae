/*
 * Keeps one process-wide tracker that connects a Google Play services LocationClient, registers
 * geofences and location update requests with it, and passes the client's results into
 * LocationTrackerImpInternalStates. The lifecycle moves from null to STARTING to STARTED to
 * STOPPED through compare-and-set on an AtomicReference. startAsyn wires the persist and report
 * modules and the transition receiver, then connects the client. The connection callback requests
 * location updates and re-adds geofences recovered from disk. The zones map, keyed by geofence id,
 * holds every zone sent to the client, and the full geofence list is rebuilt from it each time.
 * Client results arrive on listener objects built once in the constructor; they update zones,
 * internal states and disk.
 */
package ma.car.ti.module.location.tracker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import ma.car.ti.module.location.tracker.backend.CarmaApi;
import ma.car.ti.module.location.tracker.backend.CarmaApiEntryPoint;
import ma.car.ti.module.location.tracker.exception.ContextNotAvailableException;
import ma.car.ti.module.location.tracker.exception.GooglePlayServiceNotAvailableException;
import ma.car.ti.module.location.tracker.service.GeofencePersistHelper;
import ma.car.ti.module.location.tracker.service.GeofenceTransitionDiskLogger;
import ma.car.ti.module.location.tracker.service.LocationCache;
import ma.car.ti.module.location.tracker.service.LocationCollectLevelDiskLogger;
import ma.car.ti.module.location.tracker.service.LocationPersistentManager;
import ma.car.ti.module.location.tracker.service.LocationRecorder;
import ma.car.ti.module.location.tracker.service.LocationRequestLevel;
import ma.car.ti.module.location.tracker.service.providers.CarmaBackendLocationPersistProvider;
import ma.car.ti.module.location.tracker.utils.IntentUtil;
import ma.car.ti.module.location.tracker.utils.ModuleUtil;
import ma.car.ti.module.location.tracker.vo.Geofence;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

/**
 * Also listens to its internal states, so a change of location priority re-requests location
 * updates at the new level.
 */
public class LocationTrackerImp implements LocationTracker, LocationTrackerImpInternalStates.OnLocationPriorityChangedListener {

    public static final String TAG = "LocationTrackerImp";

    private Context context;

    /**
     * Volatile so that a thread reading a non-null INSTANCE outside the lock in newInstance sees a
     * fully constructed object.
     */
    private volatile static LocationTrackerImp INSTANCE;

    private LocationClient client;

    private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;

    private GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener;

    private LocationClient.OnAddGeofencesResultListener onAddGeofencesResultListener;

    private LocationClient.OnRemoveGeofencesResultListener onRemoveGeofencesResultListener;

    private LocationClient.OnRemoveGeofencesResultListener onRemoveGeofencesResultNullListener;

    private BroadcastReceiver onGeofenceTransitionReceiver;

    /**
     * Keys are Geofence.getId() values; they are sent to the client as decimal strings and parsed
     * back with Long.parseLong when removals are reported.
     */
    private ConcurrentHashMap<Long, Geofence> zones = new ConcurrentHashMap<Long, Geofence>();

    /**
     * Null means never started, or the last connection attempt failed; in either case startAsyn
     * may run its setup again.
     */
    private AtomicReference<ServiceState> state = new AtomicReference<ServiceState>(null);

    private CopyOnWriteArrayList<OnStateChangedListener> onStateChangedListeners = new CopyOnWriteArrayList<OnStateChangedListener>();

    /**
     * Created anew by each start() call and counted down on either connection success or failure,
     * so start() never waits past the first outcome.
     */
    private CountDownLatch locationClientConnectivityLatch;

    /**
     * One broadcast PendingIntent shared by all geofences; removing by this intent removes every
     * geofence registered with it.
     */
    private PendingIntent geofenceTransitionServiceIntent;

    private PendingIntent locationUpdateRecorderIntent;

    private LocationTrackerImpInternalStates internalStates;

    private GeofencePersistHelper geofencePersistHelper;

    private LocationPersistentManager locationPersistentManager;

    private LocationCache locationCache;

    private CarmaApiEntryPoint carmaApiEntryPoint;

    private CarmaBackendLocationPersistProvider locationPersistProvider;

    /**
     * 1000 * 10 ms = 10 seconds between periodic flushes of cached locations.
     */
    public static final int LOCATION_PERSISTENT_INTERVAL = 1000 * 10;

    /**
     * Double-checked locking: only the context from the first call is used, and later calls return
     * the existing instance and ignore their argument.
     */
    public static LocationTrackerImp newInstance(Context applicationContext) {
        if (INSTANCE == null) {
            synchronized (LocationTrackerImp.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationTrackerImp(applicationContext);
				}
			}
		}
        return INSTANCE;
    }

    public static LocationTrackerImp getInstance() {
        // Null until newInstance has run at least once.
        return INSTANCE;
    }

    public void addLifecycleListenerTo(TiApplication tiApplication) {
        // The internal states object, not this tracker, receives the application lifecycle events.
        tiApplication.addLifecycleEventListener(internalStates);
    }

    // Constructor ====================================================================
    private LocationTrackerImp(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Context can not be null.");
        }
        this.context = applicationContext;
        this.internalStates = new LocationTrackerImpInternalStates();
        initListeners();
        // Registering here means onLocationPriorityChanged runs whenever the internal states
        // change the collection level.
        this.internalStates.addListener(this);
    }

    /**
     * Requires startAsyn to have created the client. Internal states always get the whole map with
     * the level, even when nothing changed; the client is re-registered only on change. Example:
     * with zones {1:A}, passing [A] at the same location returns after the internal-states update;
     * passing [A, B] adds B, removes everything under the shared intent, then adds [A, B].
     */
    public void addAutomaticMonitorZones(List<Geofence> zones, LocationRequestLevel locationRequestLevel) {
        if (zones.isEmpty()) {
            Log.v(TAG, "Empty zones, ignore it.");
            return;
        }
        boolean hasNewGeofencesDiffFromLocal = updateZones(zones);

        this.internalStates.addGeofences(this.zones.values(), locationRequestLevel);

        if(!hasNewGeofencesDiffFromLocal){
            Log.v(TAG, "The same geofences as before, ignore injection again.");
            return;
        }

        // On first use only the intent is created; afterwards the old set is removed first so the
        // add below replaces it instead of adding to it. The silent listener matters: the normal
        // removal listener would clear zones and internal geofences on success, wiping the map
        // just updated.
        if (geofenceTransitionServiceIntent == null) {
            geofenceTransitionServiceIntent = IntentUtil.getBroadcastPendingIntent(context, new Intent(IntentUtil.ACTION_GEOFENCE_TRANSITION));
        } else {
            client.removeGeofences(geofenceTransitionServiceIntent, onRemoveGeofencesResultNullListener);
        }

        List<com.google.android.gms.location.Geofence> androidGeofences = buildAndroidGeofences();
        Log.v(TAG, "Add Geofences: " + androidGeofences + "...");
        client.addGeofences(androidGeofences, geofenceTransitionServiceIntent, onAddGeofencesResultListener);
    }

    private void recoverLocationTrackerStates() {
        // Runs only from the connection callback, after the client is connected.
        List<Geofence> geofences = internalStates.recoverFromDisk(this.geofencePersistHelper);

        for (Geofence geofence : geofences) {
            // Zones already in memory win over disk copies with the same id, so zones added before
            // the connection finished are not overwritten.
            if(!this.zones.containsKey(geofence.getId())){
                this.zones.put(geofence.getId(), geofence);
            }
        }

        if (geofenceTransitionServiceIntent == null) {
            geofenceTransitionServiceIntent = IntentUtil.getBroadcastPendingIntent(context, new Intent(IntentUtil.ACTION_GEOFENCE_TRANSITION));
        }
        // With an empty map nothing is sent to the client, though the shared intent is still
        // created for later adds.
        if (!this.zones.isEmpty()) {
            List<com.google.android.gms.location.Geofence> androidGeofences = buildAndroidGeofences();
            Log.v(TAG, "Recover Geofences: " + androidGeofences + "...");
            client.removeGeofences(geofenceTransitionServiceIntent, onRemoveGeofencesResultNullListener);
            client.addGeofences(androidGeofences, geofenceTransitionServiceIntent, onAddGeofencesResultListener);
        }
    }

    @Override
    public void removeAutomaticMonitorZones(List<Geofence> zones) {
        // Ids are built the same way as in the zones map keys, so the removal result can be mapped
        // back with Long.parseLong.
        List<String> zoneIds = new ArrayList<String>(zones.size());
        for (Geofence zone : zones) {
            zoneIds.add(zone.getId() + "");
        }
        // Zones and internal states change only when the client reports status 0 through
        // onGeofencesRemoved(String[]).
        client.removeGeofences(zoneIds, onRemoveGeofencesResultListener);
    }

    public void clearAllAutomaticMonitorZones() {
        // With no shared intent nothing was registered with the client, yet both transitive calls
        // below still run.
        if (this.geofenceTransitionServiceIntent != null) {
            client.removeGeofences(this.geofenceTransitionServiceIntent, onRemoveGeofencesResultListener);
        }
        CarmaApi.transitive(this.context);
        // geofencePersistHelper is assigned in startAsyn, so this needs a tracker that has been
        // started.
        this.geofencePersistHelper.transitive();
    }

    public void addManualTracker(String trackerId, LocationRequestLevel locationRequestLevel) {
        // A null id is rejected here, while removeManualTracker treats null as a request to clear
        // every manual tracker.
        if (trackerId == null) {
            throw new NullPointerException();
        }
        this.internalStates.addManualTracker(trackerId, locationRequestLevel);
    }

    public void removeManualTracker(String trackerId) {
        if (trackerId == null) {
            clearManualTrackers();
        } else {
            this.internalStates.removeManualTracker(trackerId);
        }
    }

    public void clearManualTrackers() {
        this.internalStates.clearManualTrackers();
    }

    // Lifecycle Management ===========================================================
    public void start() throws InterruptedException, GooglePlayServiceNotAvailableException {
        // The latch is created before startAsyn so a connection callback that arrives early still
        // finds it. If the state is already STARTED, start() returns without waiting; an interrupt
        // while waiting ends it with InterruptedException.
        this.locationClientConnectivityLatch = new CountDownLatch(1);
        startAsyn();
        if (this.state.get() == ServiceState.STARTING) {
            locationClientConnectivityLatch.await();
        }
    }

    public void startAsyn() throws GooglePlayServiceNotAvailableException {

        if (this.context == null) {
            throw new ContextNotAvailableException();
        }

        if (!ModuleUtil.isGooglePlayServiceAvailable(this.context)) {
            throw new GooglePlayServiceNotAvailableException();
        }

        // Only the caller that moves the state from null to STARTING does the setup; repeated
        // calls while STARTING or STARTED do nothing, and a STOPPED tracker throws.
        if (state.compareAndSet(null, ServiceState.STARTING)) {
            initPersistAndReportModules(this.context);
            Log.v(TAG, "Registering geofence transition broadcast receiver...");
            // The receiver is unregistered again in stop() or when the connection fails, matching
            // this registration.
            context.registerReceiver(onGeofenceTransitionReceiver,
                    new IntentFilter(IntentUtil.ACTION_GEOFENCE_TRANSITION));
            client = new LocationClient(context, connectionCallbacks, onConnectionFailedListener);
            client.connect();
        } else if (state.get() == ServiceState.STOPPED) {
            throw new IllegalStateException("Can not start location tracker when current service has been stopped.");
        }
    }


    public void stop() {
        // Only a starting or started tracker has a receiver and a client to release.
        if (this.state.get() == null || isStopped()) {
            return;
        }
        Log.v(TAG, "Unregistering geofence transition broadcast receiver...");

        // Removals are requested before disconnect; any result goes through the normal removal
        // listener.
        if(this.geofenceTransitionServiceIntent != null){
            client.removeGeofences(this.geofenceTransitionServiceIntent, onRemoveGeofencesResultListener);
        }

        if(this.locationUpdateRecorderIntent!=null){
            client.removeLocationUpdates(locationUpdateRecorderIntent);
        }

        context.unregisterReceiver(onGeofenceTransitionReceiver);
        this.locationPersistentManager.stopPeriodicFlushJob();
        client.disconnect();
        // STOPPED is terminal: startAsyn throws from now on, and since newInstance keeps returning
        // this object, tracking cannot be restarted in this process.
        this.state.set(ServiceState.STOPPED);
        this.internalStates.clear();
        this.zones.clear();
        this.geofenceTransitionServiceIntent = null;
        this.locationUpdateRecorderIntent = null;
    }

    protected void onLocationClientConnected(Bundle bundle) {
        Log.v(TAG, "Google play location client is connected.");
        // The compare-and-set makes the setup below run once per start, even if the client reports
        // a connection more than once.
        if (this.state.compareAndSet(ServiceState.STARTING, ServiceState.STARTED)) {
            // Listeners receive STARTED as the current state and STARTING as the previous one.
            notifyStateChange(ServiceState.STARTING, null);
            if (this.locationClientConnectivityLatch != null) {
                // The latch is released before updates and geofences are registered, so start()
                // can return while those requests are still being made.
                this.locationClientConnectivityLatch.countDown();
            }
            requestLocationUpdates();
            recoverLocationTrackerStates();
        }
    }

    protected void onLocationClientConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "Failed to connect to Google Play Location Client.");
        // Resetting to null lets a later startAsyn retry; the receiver and flush job started in
        // startAsyn are undone here, and the persist modules are rebuilt on the next attempt.
        if (this.state.compareAndSet(ServiceState.STARTING, null)) {
            context.unregisterReceiver(onGeofenceTransitionReceiver);
            this.locationPersistentManager.stopPeriodicFlushJob();
            // Listeners see null as the current state, with STARTING as the previous one.
            notifyStateChange(ServiceState.STARTING, null);
            if (this.locationClientConnectivityLatch != null) {
                this.locationClientConnectivityLatch.countDown();
            }
        }
    }

    // Geofence Services ==============================================================
    protected void onAddGeofencesOnLocationClient(int statusCode, String[] geofenceResultIds) {
        Log.v(TAG, "On geofences added : code(" + statusCode + ") , ids : " + Arrays.asList(geofenceResultIds) + "...");
        // Internal states are persisted whatever the status code is.
        this.internalStates.persistToDisk(geofencePersistHelper);
    }

    protected void onGeofencesRemoved(String[] geofenceRequestIds) {
        for (String id : geofenceRequestIds) {
            // Ids come back as the decimal strings built from the long keys; a non-numeric id
            // would throw NumberFormatException.
            this.zones.remove(Long.parseLong(id));
        }
        this.internalStates.removeGeofences(geofenceRequestIds);
    }

    protected void onGeofencesRemoved(PendingIntent pendingIntent) {
        // Removal by the shared intent drops every geofence, so both the map and the internal
        // geofences are emptied.
        this.zones.clear();
        this.internalStates.clearGeofences();
    }


    public void onGeofenceTransited(Intent intent) {
        Log.v(TAG, "On geofences transited: " + intent + "...");
        // Error intents are only logged; onsite states change only for intents without an error.
        if (LocationClient.hasError(intent)) {
            Log.w(TAG, "Error on geofences transition : " + LocationClient.getErrorCode(intent));
        } else {
            this.internalStates.updateGeofenceOnsiteStates(
                    LocationClient.getTriggeringGeofences(intent),
                    LocationClient.getGeofenceTransition(intent)
            );
        }
    }

    // LocationClient Connection Management ===========================================
    protected void onLocationClientDisconnected() {
        Log.v(TAG, "Google play location client has been disconnected.");
    }

    private void notifyStateChange(ServiceState previousState, Object genericData) {
        for (OnStateChangedListener onStateChangedListener : this.onStateChangedListeners) {
            // The state is read again for each listener, and the copy-on-write list lets listeners
            // add or remove themselves while this loop runs.
            onStateChangedListener.onStateChanged(this.state.get(), previousState, genericData);
        }
    }

    private void requestLocationUpdates() {
        // One PendingIntent is reused: an existing request is removed first so the new
        // LocationRequest, built from the current level, replaces it.
        if(this.locationUpdateRecorderIntent!=null){
            client.removeLocationUpdates(locationUpdateRecorderIntent);
        }else {
            this.locationUpdateRecorderIntent = LocationRecorder.newPendingIntent(context);
        }
        LocationRequest locationRequest = this.internalStates.createLocationRequest();
        Log.v(TAG, "Request Location Updates with " + locationRequest + "...");
        client.requestLocationUpdates(locationRequest, locationUpdateRecorderIntent);
    }

    // Getters & Setters ==============================================================
    public boolean isStarted() {
        return this.state.get() == ServiceState.STARTED;
    }

    public boolean isStopped() {
        return this.state.get() == ServiceState.STOPPED;
    }

    public void addOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        // A listener already present is not added a second time.
        if (!this.onStateChangedListeners.contains(onStateChangedListener)) {
            this.onStateChangedListeners.add(onStateChangedListener);
        }
    }

    public void removeOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListeners.remove(onStateChangedListener);
    }

    public List<OnStateChangedListener> getOnStateChangedListener() {
        // Returns a copy, so changing the result does not change the registered listeners.
        return new ArrayList<OnStateChangedListener>(onStateChangedListeners);
    }

    private void initListeners() {
        // Each Play services callback only forwards to a method of this class, so the behaviour
        // lives in those methods.
        connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                onLocationClientConnected(bundle);
            }

            @Override
            public void onDisconnected() {
                onLocationClientDisconnected();
            }
        };

        onGeofenceTransitionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onGeofenceTransited(intent);
                // The same intent is re-targeted at GeofenceTransitionDiskLogger and started as a
                // service, after internal states have been updated.
                context.startService(intent.setClass(context, GeofenceTransitionDiskLogger.class));
            }
        };

        onAddGeofencesResultListener = new LocationClient.OnAddGeofencesResultListener() {
            public void onAddGeofencesResult(int statusCode,
                                             String[] geofenceRequestIds) {
                onAddGeofencesOnLocationClient(statusCode, geofenceRequestIds);
            }
        };

        onRemoveGeofencesResultListener = new LocationClient.OnRemoveGeofencesResultListener() {
            public void onRemoveGeofencesByPendingIntentResult(int statusCode,
                                                               PendingIntent pendingIntent) {
                // Status 0 counts as success; any other code only logs, and zones and internal
                // states are left as they were.
                if (statusCode != 0) {
                    Log.e(TAG, "Error on removing geofences by pending intent with code(" + statusCode + ").");
                } else {
                    onGeofencesRemoved(pendingIntent);
                }
            }

            public void onRemoveGeofencesByRequestIdsResult(int statusCode,
                                                            String[] geofenceRequestIds) {
                if (statusCode != 0) {
                    Log.e(TAG, "Error on removing geofences by pending intent with code(" + statusCode + ").");
                } else {
                    onGeofencesRemoved(geofenceRequestIds);
                }
            }
        };

        onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                onLocationClientConnectionFailed(connectionResult);
            }
        };

        // Ignores every result; used when a removal is only a prelude to re-adding the full set,
        // so the zones map must not be cleared.
        onRemoveGeofencesResultNullListener = new LocationClient.OnRemoveGeofencesResultListener() {
            @Override
            public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
                /** do nothing */
            }

            @Override
            public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
                /** do nothing */
            }
        };
    }

    /**
     * Returns true if at least one eligible geofence is new or moved compared with the stored zone
     * of the same id. Ineligible geofences are never stored, and stored zones absent from the
     * input are kept.
     */
    private boolean updateZones(List<Geofence> geofences) {
        boolean hasNewGeofences=false;
        for (Geofence geofence : geofences) {
            if(ModuleUtil.isEligible(geofence) && !ModuleUtil.isTheSameLocation(geofence, this.zones.get(geofence.getId()))){
                this.zones.put(geofence.getId(), geofence);
                hasNewGeofences=true;
            }
        }
        return hasNewGeofences;
    }

    private List<com.google.android.gms.location.Geofence> buildAndroidGeofences() {
        List<com.google.android.gms.location.Geofence> androidGeofences = new ArrayList<com.google.android.gms.location.Geofence>();
        // Built from the whole map, so each add registers every known zone, not only the new ones.
        for (Geofence zone : zones.values()) {
            com.google.android.gms.location.Geofence geofence = zone.toGoogleGeofence();
            androidGeofences.add(geofence);
        }
        return androidGeofences;
    }

    // Implement OnLocationPriorityChangedListener interface ==========================
    @Override
    public void onLocationPriorityChanged() {
        // The new level is logged to disk before updates are re-requested; the client must already
        // be connected.
        LocationCollectLevelDiskLogger.start(this.context, this.internalStates.getLevel());
        requestLocationUpdates();
    }

    public void updateLocation(Location location) {
        // Forwards the location to the internal states unchanged.
        internalStates.updateLocation(location);
    }

    private void initPersistAndReportModules(Context context) {
        Log.v(TAG, "Initial location persist and report modules...");

        // locationPersistentManager is assigned only here, so flush() and config() need a tracker
        // that has started at least once.
        this.locationPersistentManager = new LocationPersistentManager();
        this.locationCache = LocationCache.getInstance();
        this.locationPersistProvider = new CarmaBackendLocationPersistProvider();
        this.carmaApiEntryPoint = CarmaApiEntryPoint.getInstance(context);

        CarmaApi config = CarmaApi.createFromSP(context);

        // The helper gets the config even when it is null; the entry point below is configured
        // only with a non-null one.
        this.geofencePersistHelper = new GeofencePersistHelper(context, config);

        if (config != null) {
            this.carmaApiEntryPoint.config(config);
        }

        this.locationPersistProvider.setEntryPoint(this.carmaApiEntryPoint);
        // The cache acts both as the source of locations to persist and as the listener told when
        // they were persisted.
        this.locationPersistentManager.setLocationDataProvider(this.locationCache);
        this.locationPersistentManager.setLocationPersistProvider(this.locationPersistProvider);
        this.locationPersistentManager.setOnLocationPersistedListener(this.locationCache);
        // Uses the 10-second interval defined above; the job is stopped in stop() or on connection
        // failure.
        this.locationPersistentManager.startPeriodicFlushJob(LOCATION_PERSISTENT_INTERVAL);
    }

    /**
     * Sends every cached location to the backend now.
     */
    public void flush() {
        this.locationPersistentManager.flush();
    }

    public void config(CarmaApi config) {
        // A null config is ignored; otherwise both the geofence helper and the API entry point get
        // the same config.
        if (config != null) {
            Log.v(TAG, "Config Carma API by " + config + "...");
            this.geofencePersistHelper.config(config);
            this.carmaApiEntryPoint.config(config);
        }
    }
}
