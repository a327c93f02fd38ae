/*
 * Checks zone monitoring: registering zones through the module, how entering and leaving them
 * moves the request level, recovery after a restart, and the error codes. It also checks the rules
 * behind zone eligibility, zone tiers, level lookups and the zones file. Each test enables the GPS
 * provider and starts the activity before making a module. The end-to-end tests then start the
 * tracker through Host, send locations at varying latitudes with deliver(), and read back the GPS
 * interval and the passive listeners on the shadow LocationManager. The rule tests call Geofence,
 * ModuleUtil, LocationRequestLevel and GeofencePersistHelper directly, without a tracker.
 */
package ma.car.ti.module.location.tracker;

import static com.lanvinor.avegodriver.Host.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationClient;
import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ma.car.ti.module.location.tracker.backend.CarmaApi;
import ma.car.ti.module.location.tracker.service.GeofencePersistHelper;
import ma.car.ti.module.location.tracker.service.GeofenceTransitionDiskLogger;
import ma.car.ti.module.location.tracker.service.LocationRequestLevel;
import ma.car.ti.module.location.tracker.utils.ModuleUtil;
import ma.car.ti.module.location.tracker.vo.Geofence;
import ma.car.ti.module.location.tracker.vo.OnsiteGeofenceState;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class ZonesTest {

    /**
     * Centre of the zone used throughout; deliver() varies only the latitude.
     */
    private static final double LAT = 33.5731, LNG = -7.5898;

    private Application app;
    private ShadowLocationManager locations;
    private CarmaGeofenceServiceModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.setupActivity(CarmaActivity.class);
        module = new CarmaGeofenceServiceModule();
    }

    /**
     * Builds the map form of one zone, as Geofence.newInstance and monitorZones read it. It is
     * package-private so that MonitorsTest builds the same maps.
     */
    static HashMap zone(long id, double latitude, double longitude, double radius) {
        HashMap zone = new HashMap();
        zone.put("id", id);
        zone.put("latitude", latitude);
        zone.put("longitude", longitude);
        zone.put("radius", radius);
        return zone;
    }

    /**
     * monitorZones expects the zones nested: geofences maps to a map whose own geofences key holds
     * the array, next to the success and error callbacks.
     */
    private KrollDict zonesArguments(Host.Fn success, Host.Fn error, HashMap... zones) {
        KrollDict arguments = new KrollDict();
        arguments.put("geofences", new HashMap(Collections.singletonMap("geofences", zones)));
        arguments.put("success", success);
        arguments.put("error", error);
        return arguments;
    }

    /**
     * Config arguments for user 42 and its token with the given API URL.
     */
    private static KrollDict api(String url) {
        KrollDict arguments = new KrollDict();
        arguments.put("userId", 42);
        arguments.put("userToken", "token-42");
        arguments.put("apiUrl", url);
        return arguments;
    }

    /**
     * Sends a GPS location at the given latitude on LNG with accuracy 5, then idles the main
     * looper so the listeners and the transition handling run.
     */
    private void deliver(double latitude) {
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, LNG, 5f, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zoneTransitionsMoveTheRequestLevel() throws Exception {
        // startTracker(true) starts the tracker with Play services present; the started tracker
        // registers one passive listener.
        LocationTrackerImp tracker = Host.startTracker(true);
        assertTrue(tracker.isStarted());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());

        module.config(api("http://127.0.0.1:9/api"));
        // config persists the user, token and URL, and CarmaApi.createFromSP reads them back as an
        // equal object.
        assertEquals(new CarmaApi(42, "token-42", "http://127.0.0.1:9/api"), CarmaApi.createFromSP(app));
        Host.Fn success = new Host.Fn(), error = new Host.Fn();
        KrollDict arguments = zonesArguments(success, error, zone(7, LAT, LNG, 200));
        // accuracy 3 sets the zone's tier, which turns into a 7000 ms GPS interval once the device
        // is inside the zone.
        arguments.put("accuracy", 3);
        module.monitorZones(arguments);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, success.calls.size());
        assertTrue(error.calls.isEmpty());
        GeofencePersistHelper zonesFile = new GeofencePersistHelper(app, CarmaApi.createFromSP(app));
        // The zones file stores the zone id as the string "7".
        assertEquals("7", zonesFile.read().get(0).getId());

        // A location at the centre enters the zone and starts GeofenceTransitionDiskLogger.
        deliver(LAT);
        assertEquals(7000L, Host.gpsInterval());
        // The geofence monitor alone listens passively now.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
        assertTrue(Host.runStartedServices().contains(GeofenceTransitionDiskLogger.class.getSimpleName()));

        // 0.03 degrees of latitude, some 3.3 km, lies far outside the 200 radius: the exit brings
        // back -1 and a second passive listener.
        deliver(LAT + 0.03);
        assertEquals(-1L, Host.gpsInterval());
        assertEquals(2, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());

        // A new start after a reboot, when Play services and the old receiver hold nothing, recovers
        // the zones from the file and registers them again.
        ((LocationClient) Host.getField(tracker, "client")).disconnect();
        app.unregisterReceiver((BroadcastReceiver) Host.getField(tracker, "onGeofenceTransitionReceiver"));
        // The restart reads the one zone back from the file into the tracker's zones map. The
        // interval stays at -1 until a location enters the zone again.
        Host.startTracker(true);
        assertEquals(1, ((Map) Host.getField(LocationTrackerImp.getInstance(), "zones")).size());
        assertEquals(-1L, Host.gpsInterval());
        deliver(LAT);
        assertEquals(7000L, Host.gpsInterval());

        // Stopping all zones also clears the stored API config and empties the zones file.
        module.stopMonitoringAllZones();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CarmaApi.createFromSP(app));
        assertTrue(zonesFile.read().isEmpty());
    }

    @Test
    public void monitorZonesErrorCodes() throws Exception {
        Host.Fn success = new Host.Fn(), error = new Host.Fn();
        KrollDict noZones = new KrollDict();
        noZones.put("error", error);
        // Without a geofences key, the error callback gets ERROR_EMPTY_ZONES.
        module.monitorZones(noZones);
        assertEquals(CarmaGeofenceServiceModule.ERROR_EMPTY_ZONES, error.calls.get(0).get("code"));

        // Play services that fail to connect leave the tracker unstarted: code 2.
        Host.installPlayServices();
        // Clearing the singleton makes newInstance build a new tracker, which is not started.
        Host.setStatic(LocationTrackerImp.class, "INSTANCE", null);
        LocationTrackerImp tracker = LocationTrackerImp.newInstance(app);
        // The Play services package is removed after startAsyn and before the looper runs the
        // connection, so the tracker never starts.
        tracker.startAsyn();
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        module.monitorZones(zonesArguments(success, error, zone(7, LAT, LNG, 200)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracker.isStarted());
        assertEquals(CarmaGeofenceServiceModule.ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE, error.calls.get(1).get("code"));

        // A tracker that started and was then stopped gives the same code, and that call reaches
        // error without the looper being idled.
        tracker = Host.startTracker(true);
        tracker.stop();
        module.monitorZones(zonesArguments(success, error, zone(7, LAT, LNG, 200)));
        assertEquals(CarmaGeofenceServiceModule.ERROR_GEOFENCE_SERVICE_NOT_AVAILABLE, error.calls.get(2).get("code"));
        // No attempt in this test reached success.
        assertTrue(success.calls.isEmpty());
    }

    @Test
    public void startOnAStartedTrackerReturns() throws Exception {
        final LocationTrackerImp tracker = Host.startTracker(true);
        // start runs on a daemon thread, so a call that never returned could not keep the JVM
        // alive. join waits up to 5 s, and a thread still alive after that fails the test.
        Thread start = new Thread(() -> {
            try {
                tracker.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        start.setDaemon(true);
        start.start();
        start.join(5000);
        assertFalse(start.isAlive());
    }

    @Test
    public void trackerStaysUnstartedWithoutPlayServices() throws Exception {
        LocationTrackerImp tracker = Host.startTracker(false);
        assertFalse(tracker.isStarted());
        assertFalse(tracker.isStopped());
    }

    @Test
    public void eligibilityAndSameLocation() {
        // Eligible: a nonzero id, radius 200 and a point away from 0,0.
        Geofence zone = Geofence.newInstance(zone(7, LAT, LNG, 200));
        assertTrue(ModuleUtil.isEligible(zone));
        // A zone with id 0, radius 0.5 or the point 0,0 is rejected, and so is null.
        assertFalse(ModuleUtil.isEligible(Geofence.newInstance(zone(0, LAT, LNG, 200))));
        assertFalse(ModuleUtil.isEligible(Geofence.newInstance(zone(7, LAT, LNG, 0.5))));
        assertFalse(ModuleUtil.isEligible(Geofence.newInstance(zone(7, 0, 0, 200))));
        assertFalse(ModuleUtil.isEligible(null));
        // The same-location check ignores the id: a zone 0.000005 degrees of latitude and 0.5 of
        // radius away still matches, but 0.0001 degrees or 2 of radius do not.
        assertTrue(ModuleUtil.isTheSameLocation(zone, Geofence.newInstance(zone(8, LAT + 0.000005, LNG, 200.5))));
        assertFalse(ModuleUtil.isTheSameLocation(zone, Geofence.newInstance(zone(7, LAT + 0.0001, LNG, 200))));
        assertFalse(ModuleUtil.isTheSameLocation(zone, Geofence.newInstance(zone(7, LAT, LNG, 202))));
        assertFalse(ModuleUtil.isTheSameLocation(zone, null));
        // The Play services geofence takes the zone id, as a string, for its request id.
        assertEquals("7", zone.toGoogleGeofence().getRequestId());
    }

    @Test
    public void geofenceTiersSetTheLevel() {
        LocationTrackerImpInternalStates states = new LocationTrackerImpInternalStates();
        Geofence medium = Geofence.newInstance(zone(1, LAT, LNG, 100));
        Geofence best = Geofence.newInstance(zone(2, LAT + 1, LNG, 100));
        // Both zones are added at MEDIUM, then zone 2 again at BEST. No zone has been entered yet,
        // so the level stays at POWER_SAVER.
        states.addGeofences(Arrays.asList(medium, best), LocationRequestLevel.MEDIUM);
        states.addGeofences(Collections.singletonList(best), LocationRequestLevel.BEST);
        assertSame(LocationRequestLevel.POWER_SAVER, states.getLevel());
        // Entering zone 1 gives its MEDIUM tier.
        states.updateGeofenceOnsiteStates(Collections.singletonList(medium.toGoogleGeofence()),
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER);
        assertSame(LocationRequestLevel.MEDIUM, states.getLevel());
        // Entering zone 2 as well gives BEST, the higher of the two tiers.
        states.updateGeofenceOnsiteStates(Collections.singletonList(best.toGoogleGeofence()),
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER);
        assertSame(LocationRequestLevel.BEST, states.getLevel());
        // Adding a zone again keeps the device inside it.
        states.addGeofences(Collections.singletonList(best), LocationRequestLevel.BEST);
        assertSame(LocationRequestLevel.BEST, states.getLevel());
        states.updateGeofenceOnsiteStates(Collections.singletonList(best.toGoogleGeofence()),
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT);
        assertSame(LocationRequestLevel.MEDIUM, states.getLevel());
        // removeGeofences takes the id as a string; with zone 1 gone, no entered zone is left.
        states.removeGeofences("1");
        assertSame(LocationRequestLevel.POWER_SAVER, states.getLevel());
    }

    @Test
    public void levelLookups() {
        // getById gives 4 BEST, 3 HIGH and 0 POWER_SAVER, and null for 5.
        assertSame(LocationRequestLevel.BEST, LocationRequestLevel.getById(4));
        assertSame(LocationRequestLevel.HIGH, LocationRequestLevel.getById(3));
        assertSame(LocationRequestLevel.POWER_SAVER, LocationRequestLevel.getById(0));
        assertNull(LocationRequestLevel.getById(5));
        // Edges of findByTime: 7 is still BEST and 8 already HIGH, 300 is MEDIUM, 600 is still LOW
        // and 601 is POWER_SAVER.
        assertSame(LocationRequestLevel.BEST, LocationRequestLevel.findByTime(7));
        assertSame(LocationRequestLevel.HIGH, LocationRequestLevel.findByTime(8));
        assertSame(LocationRequestLevel.MEDIUM, LocationRequestLevel.findByTime(300));
        assertSame(LocationRequestLevel.LOW, LocationRequestLevel.findByTime(600));
        assertSame(LocationRequestLevel.POWER_SAVER, LocationRequestLevel.findByTime(601));
    }

    @Test
    public void zonesFileRoundTrip() {
        // With no CarmaApi configured, the file reads as empty.
        GeofencePersistHelper helper = new GeofencePersistHelper(app, null);
        assertTrue(helper.read().isEmpty());
        helper.config(new CarmaApi(12345, "t", "u"));
        Geofence zone = Geofence.newInstance(zone(9, 25.033964, 121.564468, 150.5));
        // Every level survives a round trip. Each persist replaces the list, so read returns only
        // the state just written.
        for (LocationRequestLevel level : LocationRequestLevel.values()) {
            OnsiteGeofenceState state = new OnsiteGeofenceState(9, zone, level);
            helper.persist(Collections.singletonList(state));
            assertEquals(Collections.singletonList(state), helper.read());
        }
        helper.transitive();
        assertTrue(helper.read().isEmpty());
    }
}
