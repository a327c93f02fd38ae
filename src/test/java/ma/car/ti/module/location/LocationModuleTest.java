/*
 * Robolectric tests of the location module against the shadow location manager, under both
 * backends: the one made without Play services and the one made with them installed. Each test
 * rebuilds the module's static service through start, registers recording callbacks and feeds
 * fixes with simulateLocation. The tests check events, current-position answers, the choice
 * between last known fixes, provider selection and request expiry. The first backend answers when
 * the main looper idles; the Play services one answers from other threads, so those tests poll
 * with waitFor.
 */
package ma.car.ti.module.location;

import static com.lanvinor.avegodriver.Host.fix;
import static com.lanvinor.avegodriver.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.lanvinor.avegodriver.Host;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {

    private Application app;
    private ShadowLocationManager locations;
    private LocationModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers start enabled, so each test only switches off what it needs off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The app's start hook again, so the service is made for this test's app and packages. */
    private void start(boolean playServices) throws Exception {
        if (playServices) {
            Host.installPlayServices();
        }
        // Clearing the cached service makes onAppCreate build it again, so the backend matches the
        // packages this test installed.
        Host.setStatic(LocationModule.class, "locationService", null);
        LocationModule.onAppCreate((com.lanvinor.avegodriver.CarmaApplication) app);
        module = new LocationModule();
    }

    private LocationRequestConfig gpsConfig() {
        // A script passes one options map; an empty one leaves every setting at its default until
        // the three lines below.
        LocationRequestConfig config = module.createLocationRequestConfig(new Object[] { new HashMap() });
        config.addProvider(LocationModule.PROVIDER_GPS);
        config.setPriority(LocationModule.PRIORITY_HIGH_ACCURACY);
        config.setExpirationDuration(60000);
        return config;
    }

    private static Map coords(HashMap event) {
        // Each event nests the fix under "coords"; the cast fails if an event lacks that map.
        return (Map) event.get("coords");
    }

    @Test
    public void legacyBackendDeliversLocationEventsAndCurrentPosition() throws Exception {
        start(false);
        Host.Fn none = new Host.Fn();
        module.getCurrentPosition(none);
        // With no last known fix the callback is still called once, with zeroed coordinates and
        // accuracy 0.0f.
        assertEquals(0.0f, coords(none.calls.get(0)).get("accuracy"));
        assertTrue(module.isLocationServicesEnabled());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off the module reports services disabled, even though the network provider is
        // still on.
        assertFalse(module.getLocationServicesEnabled());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Host.Fn first = new Host.Fn(), second = new Host.Fn(), other = new Host.Fn();
        module.addEventListener("location", first);
        // Event names match regardless of case: both "location" and "LOCATION" get each fix, and
        // the heading listener gets none.
        module.addEventListener("LOCATION", second);
        module.addEventListener("heading", other);
        LocationRequestConfig config = gpsConfig();
        module.requestLocationUpdate(config);
        // The module keeps the config it was last given.
        assertEquals(config, module.getConfig());

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.57, -7.59, 8f, 1000L));
        // Fixes reach listeners only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.calls.size());
        assertEquals(1, second.calls.size());
        assertEquals(0, other.calls.size());
        assertEquals(33.57, coords(first.calls.get(0)).get("latitude"));
        // The timestamp is the fix's own time, 1000, not the time of delivery.
        assertEquals(1000L, coords(first.calls.get(0)).get("timestamp"));
        assertEquals(LocationManager.GPS_PROVIDER, ((Map) first.calls.get(0).get("provider")).get("name"));

        module.removeEventListener("location", first);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.58, -7.59, 8f, 2000L));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the removed listener stops; the other keeps counting and reaches 2 with the second
        // fix.
        assertEquals(1, first.calls.size());
        assertEquals(2, second.calls.size());

        module.stopLocationUpdate();
        // Stopping unregisters from every provider, not just GPS.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        Host.Fn position = new Host.Fn();
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2, 5f, 3000L));
        // With a last known GPS fix at (1, 2), the answer carries its longitude, 2.0.
        module.getCurrentPosition(position);
        assertEquals(2.0, coords(position.calls.get(0)).get("longitude"));
        module.getCurrentPosition(null);
        // A null callback is ignored without error, and the earlier callback is not called again.
        assertEquals(1, position.calls.size());
    }

    @Test
    public void playServicesBackendDeliversLocationEventsAndCurrentPosition() throws Exception {
        start(true);
        final Host.Fn fn = new Host.Fn();
        module.addEventListener("location", fn);
        module.requestLocationUpdate(gpsConfig());
        // Play services requests are set up off the main thread, so the test polls until the GPS
        // listener appears.
        waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.57, -7.59, 8f, 1000L));
        waitFor(() -> fn.calls.size() == 1);
        assertEquals(-7.59, coords(fn.calls.get(0)).get("longitude"));

        module.stopLocationUpdate();
        module.removeEventListener("location", fn);
        waitFor(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        final Host.Fn position = new Host.Fn();
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 5, 6, 30f, 4000L));
        module.getCurrentPosition(position);
        // Only a network fix is known, so the answer comes from it, with latitude 5.0.
        waitFor(() -> position.calls.size() == 1);
        assertEquals(5.0, coords(position.calls.get(0)).get("latitude"));
    }

    @Test
    public void playServicesRequestsEndWhenTheyExpire() throws Exception {
        start(true);
        final Host.Fn position = new Host.Fn();
        module.getCurrentPosition(position);
        waitFor(() -> position.calls.size() == 1);
        LocationRequestConfig config = gpsConfig();
        config.setExpirationDuration(0);
        // With a zero duration the absolute time applies, and it passed a second ago, so the
        // request is over as soon as it is made.
        config.setExpirationTime(System.currentTimeMillis() - 1000);
        module.requestLocationUpdate(config);
        // The delegate runs its tasks in order, so the position answers after the request; the
        // main looper stands still meanwhile, so nothing asked is taken back yet.
        module.getCurrentPosition(position);
        // Polls for up to about fifteen seconds without idling the main looper, since the second
        // answer comes from another thread.
        for (int i = 0; i < 1500 && position.calls.size() < 2; i++) {
            Thread.sleep(10);
        }
        // The expired request left no GPS listener behind.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        config.setExpirationDuration(400);
        module.requestLocationUpdate(config);
        waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Advancing the looper by 1200 ms, three times the 400 ms duration, must end the request
        // and remove its listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private double bestOf(String gpsName, long gpsTime, float gpsAccuracy, long networkTime, float networkAccuracy) {
        // The GPS slot always holds latitude 1 and the network slot latitude 2, so the result
        // names the winner; gpsName lets the first fix claim another provider.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(gpsName, 1, 0, gpsAccuracy, gpsTime));
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 0, networkAccuracy, networkTime));
        Host.Fn position = new Host.Fn();
        module.getCurrentPosition(position);
        return (Double) coords(position.calls.get(0)).get("latitude");
    }

    @Test
    public void lastKnownFixRules() throws Exception {
        start(false);
        long now = System.currentTimeMillis();
        // Newer by more than two minutes wins however inaccurate; older by as much loses.
        assertEquals(2.0, bestOf(LocationManager.GPS_PROVIDER, now - 600000, 5f, now, 900f), 0);
        // Here GPS is newer by ten minutes (600000 ms), so at 900 m it beats the 5 m network fix.
        assertEquals(1.0, bestOf(LocationManager.GPS_PROVIDER, now, 900f, now - 600000, 5f), 0);
        // Within two minutes the more accurate wins.
        assertEquals(1.0, bestOf(LocationManager.GPS_PROVIDER, now - 60000, 5f, now, 50f), 0);
        // A newer, somewhat less accurate fix wins only from the same provider.
        assertEquals(2.0, bestOf(LocationManager.NETWORK_PROVIDER, now - 30000, 10f, now, 50f), 0);
        // Same numbers as the line above, but from two providers: the network fix is 30 s newer
        // yet 40 m less accurate, so the older GPS fix wins.
        assertEquals(1.0, bestOf(LocationManager.GPS_PROVIDER, now - 30000, 10f, now, 50f), 0);
    }

    @Test
    public void expirationAndProviderRules() throws Exception {
        start(false);
        // Even with no script options at all the module returns a config the test can use.
        LocationRequestConfig config = module.createLocationRequestConfig(new Object[0]);
        config.addProvider(LocationRequestConfig.GPS_PROVIDER);
        config.addProvider(LocationRequestConfig.PASSIVE_PROVIDER);
        assertTrue(config.isProviderEnabled((byte) 5));
        assertFalse(config.isProviderEnabled(LocationRequestConfig.NETWORK_PROVIDER));
        // getProviders gives the Android provider names in the order they were added.
        assertEquals(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER), config.getProviders());
        config.addProvider(LocationRequestConfig.NETWORK_PROVIDER);
        // The config asks for network, but the device has it switched off, and the next request
        // must respect that.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // An absolute expiration time still ahead requests each enabled provider.
        config.setExpirationTime(System.currentTimeMillis() + 60000);
        module.requestLocationUpdate(config);
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
        // The disabled network provider gets no listener, although the config names it.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // One already past requests nothing; a duration wins over the time.
        config.setExpirationTime(System.currentTimeMillis() - 1000);
        module.requestLocationUpdate(config);
        // With an expiration time already past, no provider gets a listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        config.setExpirationDuration(1000);
        module.requestLocationUpdate(config);
        // A 1000 ms duration overrides the past time, so GPS is requested again.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }
}
