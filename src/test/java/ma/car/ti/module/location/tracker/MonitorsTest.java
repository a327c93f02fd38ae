/*
 * Checks how the tracker picks its location request level from manual monitors, the activity
 * lifecycle and zone transitions, both end to end and on LocationTrackerImpInternalStates
 * directly. The end-to-end tests start CarmaActivity and the tracker through Host, drive the
 * module or the activity, then read the GPS update interval through Host.gpsInterval, which reads
 * -1 while nothing raises the level. The disk-log test also runs the services a location started
 * and reads that day's CSV files from the app's private log directory. Each rule test builds its
 * own states object, so levels never carry over between tests.
 */
package ma.car.ti.module.location.tracker;

import static com.lanvinor.avegodriver.Host.fix;
import static com.lanvinor.avegodriver.Host.gpsInterval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ma.car.ti.module.location.tracker.service.LocationRequestLevel;

import org.appcelerator.titanium.ApplicationState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {

    private Application app;
    /**
     * Shadow of the system LocationManager, used to inject locations as the GPS provider would.
     */
    private ShadowLocationManager locations;
    private CarmaGeofenceServiceModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        module = new CarmaGeofenceServiceModule();
    }

    /**
     * Builds the map that startLocationMonitoring and stopLocationMonitoring read. A null id
     * leaves monitoringId out, and the module then names the monitor itself: the first unnamed one
     * is stopped below as __monitor_0.
     */
    private static HashMap monitor(String id, int level) {
        HashMap arguments = new HashMap();
        if (id != null) {
            arguments.put("monitoringId", id);
        }
        arguments.put("accuracyLevel", level);
        return arguments;
    }

    /**
     * Intervals here are in milliseconds: medium asks every 10000, high every 7000 and best every
     * 5000. The strongest active monitor sets the interval, and stopping it falls back to the next
     * one.
     */
    @Test
    public void manualMonitorsRaiseAndLowerTheLevel() throws Exception {
        Robolectric.setupActivity(CarmaActivity.class);
        Host.startTracker(true);
        assertEquals(-1L, gpsInterval());

        // startLocationMonitoring returns 0 when the monitor is accepted.
        assertEquals(0, module.startLocationMonitoring(monitor("trip", LocationRequestLevel.LOCATION_REQUEST_PRIORITY_MEDIUM)));
        assertEquals(10000L, gpsInterval());
        // The unnamed high monitor outranks trip at medium, so the interval drops from 10000 to
        // 7000.
        module.startLocationMonitoring(monitor(null, LocationRequestLevel.LOCATION_REQUEST_PRIORITY_HIGH));
        assertEquals(7000L, gpsInterval());

        // Stopping the unnamed monitor by its generated id leaves trip at medium, so the interval
        // goes back to 10000; the level in the map plays no part in stopping.
        module.stopLocationMonitoring(monitor("__monitor_0", 0));
        assertEquals(10000L, gpsInterval());
        // A null argument also stops trip, the one monitor left, so the interval returns to -1.
        module.stopLocationMonitoring(null);
        assertEquals(-1L, gpsInterval());

        module.startLocationMonitoring(monitor("trip", LocationRequestLevel.LOCATION_REQUEST_PRIORITY_BEST));
        assertEquals(5000L, gpsInterval());
        // Every monitor goes, including ones started under a name, and the level drops to -1.
        module.stopAllLocationMonitoring();
        assertEquals(-1L, gpsInterval());
    }

    @Test
    public void appStateReachesTheLevel() throws Exception {
        ActivityController<CarmaActivity> activity = Robolectric.buildActivity(CarmaActivity.class).setup();
        Host.startTracker(true);
        assertEquals(-1L, gpsInterval());
        // Pausing alone, with no monitor at all, lifts the interval to 300000.
        activity.pause();
        assertEquals(300000L, gpsInterval());
        activity.stop();
        assertEquals(300000L, gpsInterval());
        // Destroying the activity drops the interval back to -1, as it was before the pause.
        activity.destroy();
        assertEquals(-1L, gpsInterval());
    }

    /**
     * Reads the CSV named prefix plus today's yyyy-MM-dd date from the private log directory. A
     * missing file gives an empty list, so a test that expects a header fails on get(0) and not on
     * I/O.
     */
    private static List<String> logLines(String prefix) throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File file = new File(RuntimeEnvironment.getApplication().getDir("log", Context.MODE_PRIVATE), prefix + today + ".csv");
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    @Test
    public void diskLogsRecordLevelsTransitionsAndFixes() throws Exception {
        ShadowLog.setLoggable("LUDiskLogger", Log.DEBUG);
        Robolectric.setupActivity(CarmaActivity.class);
        Host.startTracker(true);
        HashMap arguments = new HashMap();
        // monitorZones expects the zone list nested twice under geofences. This one zone, id 7
        // with radius 200, is centred on the exact point of the location sent below, so that
        // location lands inside it.
        arguments.put("geofences", new HashMap(Collections.singletonMap("geofences",
                new Object[] { ZonesTest.zone(7, 33.5731, -7.5898, 200) })));
        // userId, userToken and apiUrl travel in the same dict as the zones.
        org.appcelerator.kroll.KrollDict dict = new org.appcelerator.kroll.KrollDict(arguments);
        dict.put("userId", 42);
        dict.put("userToken", "t");
        dict.put("apiUrl", "http://127.0.0.1:9");
        module.monitorZones(dict);
        // Runs what monitorZones posted to the main looper, so the zone is registered before the
        // location arrives.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.5731, -7.5898, 5f, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        // runStartedServices runs the services the location started and returns their names; the
        // message shows them if LocationUpdateDiskLogger is missing.
        List<String> ran = Host.runStartedServices();
        assertTrue(ran.toString(), ran.contains("LocationUpdateDiskLogger"));

        List<String> levels = logLines("lcl_");
        assertEquals("id, interval, displacement, time", levels.get(0));
        // By the header, entering the zone logged level id 3 with interval 7 and displacement 10.
        assertTrue(levels.get(1), levels.get(1).startsWith("3, 7, 10, "));
        List<String> transitions = logLines("gt_");
        assertEquals("id, type, time", transitions.get(0));
        // Zone 7 was entered, so the transition file holds one enter row for it.
        assertTrue(transitions.get(1), transitions.get(1).startsWith("7, enter, "));
        List<String> fixes = logLines("location_");
        assertEquals("longitude, latitude, timestamp, accuracy, bearing, speed, time", fixes.get(0));
        // The location file puts longitude before latitude, unlike the order fix() takes them.
        assertTrue(fixes.get(1), fixes.get(1).startsWith("-7.5898, 33.5731, "));

        // A tag that is not loggable at its level writes nothing.
        ShadowLog.setLoggable("LCLDiskLogger", Log.WARN);
        // Best would change the level and log a row, but with LCLDiskLogger below DEBUG the file
        // keeps only its header and the earlier row: two lines.
        module.startLocationMonitoring(monitor("trip", LocationRequestLevel.LOCATION_REQUEST_PRIORITY_BEST));
        Host.runStartedServices();
        assertEquals(2, logLines("lcl_").size());
    }

    @Test
    public void monitorRules() {
        LocationTrackerImpInternalStates states = new LocationTrackerImpInternalStates();
        // A LOW manual monitor on its own still leaves the level at POWER_SAVER.
        states.addManualTracker("low", LocationRequestLevel.LOW);
        assertSame(LocationRequestLevel.POWER_SAVER, states.getLevel());
        states.addManualTracker("medium", LocationRequestLevel.MEDIUM);
        states.addManualTracker("best", LocationRequestLevel.BEST);
        states.addManualTracker("high", LocationRequestLevel.HIGH);
        // With four monitors added, the strongest one, BEST, sets the level.
        assertSame(LocationRequestLevel.BEST, states.getLevel());
        states.removeManualTracker("best");
        // Removing best by its name hands the level to high.
        assertSame(LocationRequestLevel.HIGH, states.getLevel());

        // Re-adding keeps the first time, so the monitor still ends two hours after it began.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        states.addManualTracker("high", LocationRequestLevel.HIGH);
        states.removeManualTracker("medium");
        assertSame(LocationRequestLevel.HIGH, states.getLevel());
        // Two hours and one second after high was first added, its time has run out.
        ShadowSystemClock.advanceBy(Duration.ofHours(1).plusSeconds(1));
        // notifyUpdates drops the expired monitors, and what is left yields POWER_SAVER.
        states.notifyUpdates();
        assertSame(LocationRequestLevel.POWER_SAVER, states.getLevel());
    }

    @Test
    public void appStateRules() {
        LocationTrackerImpInternalStates states = new LocationTrackerImpInternalStates();
        // Moving into BACKGROUND with no monitor gives LOW.
        states.onStateChanged(ApplicationState.State.BACKGROUND, ApplicationState.State.INACTIVE);
        assertSame(LocationRequestLevel.LOW, states.getLevel());
        states.addManualTracker("high", LocationRequestLevel.HIGH);
        // Back in ACTIVE, the high manual monitor alone sets HIGH.
        states.onStateChanged(ApplicationState.State.ACTIVE, ApplicationState.State.BACKGROUND);
        assertSame(LocationRequestLevel.HIGH, states.getLevel());
        // SUSPENDED forces POWER_SAVER even though the high monitor is still added.
        states.onStateChanged(ApplicationState.State.SUSPENDED, ApplicationState.State.BACKGROUND);
        assertSame(LocationRequestLevel.POWER_SAVER, states.getLevel());
    }
}
