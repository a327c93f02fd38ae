/*
 * Checks that locations the tracker records are kept in LocationCache and posted to a local
 * backend, and that the cache loses no location under concurrent use. Each test starts the
 * backend, the activity and the tracker, then empties the cache, which lives for the whole JVM.
 * record() advances the clock ten minutes and injects a GPS location, which LocationRecorder
 * stores. module.flush sends what is queued once config has supplied a user id, token and API URL,
 * and a failed post puts the locations back in the queue. queued() reads the size of the cache's
 * private list through Host.getField, and tearDown stops the backend.
 */
package ma.car.ti.module.location.tracker;

import static com.lanvinor.avegodriver.Host.fix;
import static com.lanvinor.avegodriver.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import carma.backend.CarmaBackendServer;

import com.lanvinor.avegodriver.CarmaActivity;
import com.lanvinor.avegodriver.Host;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;
import ma.car.ti.module.location.tracker.service.LocationCache;
import ma.car.ti.module.location.tracker.service.LocationPersistentManager;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * A local HTTP backend that keeps posted locations per user id and counts the requests it
     * receives.
     */
    private CarmaBackendServer backend;
    private ShadowLocationManager locations;
    private CarmaGeofenceServiceModule module;
    /**
     * The single cache instance, which both the tracker and these tests use.
     */
    private final LocationCache cache = LocationCache.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = CarmaBackendServer.start();
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        Robolectric.setupActivity(CarmaActivity.class);
        module = new CarmaGeofenceServiceModule();
        Host.startTracker(true);
        // The cache lives as long as the JVM: empty it of earlier tests' fixes.
        List<CarmaLocation> left = cache.getAll();
        long[] ids = new long[left.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = left.get(i).getId();
        }
        // Reports every leftover id as persisted, with null for failed ids, which takes them all
        // out of the cache.
        cache.onLocationPersisted(ids, null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Stores user 42, its token and the given API URL through the module; until this has run,
     * flush leaves locations queued.
     */
    private void config(String apiUrl) {
        KrollDict arguments = new KrollDict();
        arguments.put("userId", 42);
        arguments.put("userToken", "token-42");
        arguments.put("apiUrl", apiUrl);
        module.config(arguments);
    }

    /**
     * A fix reaches LocationRecorder through the client's PendingIntent, as on a device; the
     * power saver level takes one every ten minutes.
     */
    private void record(double latitude) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, -7.5, 5f, System.currentTimeMillis() - 1000));
        shadowOf(Looper.getMainLooper()).idle();
        // Fails unless LocationRecorder was among the services the injected location started.
        assertTrue(Host.runStartedServices().contains("LocationRecorder"));
    }

    @Test
    public void recordedFixesAreFlushedToTheBackend() throws Exception {
        config(backend.getApiUrl());
        record(33.1);
        record(33.2);
        final Host.Fn done = new Host.Fn();
        // flush takes a callback, which is called once when the post ends.
        module.flush(done);
        // waitFor polls until both recorded locations have reached user 42 on the backend.
        waitFor(() -> backend.getLocations(42).size() == 2);
        assertEquals(1, done.calls.size());
        JSONObject first = backend.getLocations(42).get(0);
        assertEquals(33.1, first.getDouble("latitude"), 1e-9);
        assertEquals(5.0, first.getDouble("accuracy"), 1e-9);
        assertTrue(first.has("timestamp") && first.has("updateTimestamp"));
        // Posted locations leave the cache; a period from -1 to Long.MAX_VALUE covers any
        // timestamp.
        waitFor(() -> cache.findByPeriod(-1, Long.MAX_VALUE).isEmpty());

        // The periodic job sends the next fix by itself.
        record(33.3);
        // No flush call here: the periodic job sends the third location by itself.
        waitFor(() -> backend.getLocations(42).size() == 3);
    }

    /**
     * Counts the locations waiting in the cache's private cache list. Locations handed out by
     * getAll or findByPeriod leave this list until they are reported back as persisted or failed.
     */
    private int queued() throws Exception {
        return ((List) Host.getField(cache, "cache")).size();
    }

    @Test
    public void fixesWaitForConfigAndFailedPostsAreRetried() throws Exception {
        // No config has run yet, so flush leaves the location queued.
        record(34.1);
        module.flush(null);
        assertEquals(1, queued());

        // closedPort has no listener, so the post fails to connect and the location comes back to
        // the queue.
        config("http://127.0.0.1:" + closedPort() + "/api");
        module.flush(null);
        waitFor(() -> queued() == 1);
        // A wrong path reaches the backend, counted as one request, but stores nothing, so the
        // location is queued again.
        config(backend.getApiUrl() + "/wrong");
        module.flush(null);
        waitFor(() -> backend.getRequestCount() == 1 && queued() == 1);

        // With the right URL, the second request stores the location and the queue empties.
        config(backend.getApiUrl());
        module.flush(null);
        waitFor(() -> backend.getLocations(42).size() == 1);
        assertEquals(34.1, backend.getLocations(42).get(0).getDouble("latitude"), 1e-9);
        assertEquals(0, queued());

        // An empty cache posts nothing.
        module.flush(null);
        // Runs anything flush posted to the main looper, so a stray request would show in the
        // count, which must stay at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, backend.getRequestCount());
    }

    @Test
    public void cachePeriodQueryAndLocking() throws Exception {
        // Locations stamped 1000, 2000 and 3000 ms are added.
        cache.add(fix(LocationManager.GPS_PROVIDER, 1, 1, 5f, 1000L));
        cache.add(fix(LocationManager.GPS_PROVIDER, 2, 2, 5f, 2000L));
        cache.add(fix(LocationManager.GPS_PROVIDER, 3, 3, 5f, 3000L));
        // A null location is not queued: after the period query, only the one stamped 3000 is
        // left.
        cache.add(null);
        // Both ends of the period are inclusive, so the locations stamped 1000 and 2000 are taken
        // out of the queue.
        List<CarmaLocation> period = cache.findByPeriod(1000L, 2000L);
        assertEquals(2, period.size());
        assertEquals(1, queued());
        // The first id is persisted and dropped, the second failed and is queued again, so the
        // queue holds two.
        cache.onLocationPersisted(new long[] { period.get(0).getId() }, new long[] { period.get(1).getId() });
        assertEquals(2, queued());
        // A period ending at 3000 takes both out again and leaves the queue empty.
        assertEquals(2, cache.findByPeriod(-1, 3000L).size());
        assertEquals(0, queued());
    }

    @Test
    public void cacheLosesNoFixWhileFlushesAndResultsRace() throws Exception {
        ((LocationPersistentManager) Host.getField(LocationTrackerImp.getInstance(), "locationPersistentManager")).stopPeriodicFlushJob();
        final int count = 20000;
        final android.location.Location location = fix(LocationManager.GPS_PROVIDER, 1, 1, 5f, 1000L);
        // One thread adds the same Location 20000 times while the main thread keeps taking
        // everything with getAll. A set of 20000 ids shows that every add got its own id and was
        // handed out.
        Thread recorder = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                cache.add(location);
            }
        });
        recorder.start();
        Set<Long> flushed = new HashSet<Long>();
        boolean recording;
        do {
            // recording is read before the sweep, so one more full sweep runs after the recorder
            // has ended and catches its last adds.
            recording = recorder.isAlive();
            for (CarmaLocation flushing : cache.getAll()) {
                flushed.add(flushing.getId());
            }
        } while (recording);
        assertEquals(count, flushed.size());

        // A persist result, which comes on a worker thread, waits for a flush in progress.
        final long[] ids = new long[count];
        int i = 0;
        for (long id : flushed) {
            ids[i++] = id;
        }
        // Holds the cache's private lock, as a flush does, so the persist result on the other
        // thread has to wait for it.
        Lock flushing = (Lock) Host.getField(cache, "lock");
        flushing.lock();
        Thread result = new Thread(() -> cache.onLocationPersisted(ids, null));
        result.start();
        // After 300 ms the result thread must still be blocked on the lock.
        result.join(300);
        boolean waited = result.isAlive();
        // Releasing the lock lets the result finish before the final check.
        flushing.unlock();
        result.join();
        assertTrue(waited);
        // Every persisted fix has left the locked stage: handing all back as failed returns none.
        cache.onLocationPersisted(null, ids);
        assertEquals(0, queued());
    }

    /**
     * Binding port 0 gets a free port from the system, and closing the socket leaves that port
     * with no listener.
     */
    private static int closedPort() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
