/*
 * Static helpers the Robolectric tests share to play the host. They record script callbacks, pump
 * the main looper until a condition holds, and make Play services appear installed. They also run
 * the services the app requested, read the GPS requests held by the shadow location manager, and
 * reset private statics by reflection. startTracker depends on its order of steps: the old
 * tracker's flush job stops before its singleton is cleared, and packages are installed before the
 * starter service runs.
 */
package com.lanvinor.avegodriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ma.car.ti.module.location.tracker.LocationTrackerImp;
import ma.car.ti.module.location.tracker.backend.CarmaApiEntryPoint;
import ma.car.ti.module.location.tracker.service.LocationPersistentManager;
import ma.car.ti.module.location.tracker.service.LocationTrackerStarter;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the host does in tests: script callbacks, the main looper, installed packages, fresh statics.
 */
public final class Host {

    /** A script function that keeps every call's argument. */
    public static class Fn implements KrollFunction {
        /**
         * Copy-on-write lets a test read the calls while callbacks on another thread add to them,
         * without a ConcurrentModificationException.
         */
        public final List<HashMap> calls = new CopyOnWriteArrayList<HashMap>();

        @Override
        public Object call(KrollObject krollObject, HashMap args) {
            calls.add(args);
            return null;
        }

        @Override
        public void callAsync(KrollObject krollObject, HashMap args) {
            // Asynchronous calls are recorded at once on the caller's thread, so tests see both
            // paths the same way.
            calls.add(args);
        }
    }

    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        // Only the package name is set; installing it is enough for the package manager to report
        // the Play services package as present.
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Idles the main looper until the condition holds, for up to fifteen seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs pending main-looper tasks before testing, so work posted by callbacks is
        // visible; a condition already true returns after one idle, with no sleep.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The real sleep gives background threads time to progress, since idling only runs
            // main-looper work.
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /**
     * Runs the starter service that this test's app start requested, on a fresh tracker, and lets
     * the location client connect.
     */
    public static LocationTrackerImp startTracker(boolean playServices) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationTrackerImp previous = LocationTrackerImp.getInstance();
        // The previous tracker's periodic flush job is stopped before the tracker is dropped, so
        // it does not keep running into the next test.
        if (previous != null && getField(previous, "locationPersistentManager") != null) {
            ((LocationPersistentManager) getField(previous, "locationPersistentManager")).stopPeriodicFlushJob();
        }
        // With both singletons cleared, the starter builds a new tracker and API entry point
        // instead of reusing the last test's.
        setStatic(LocationTrackerImp.class, "INSTANCE", null);
        setStatic(CarmaApiEntryPoint.class, "INSTANCE", null);
        if (playServices) {
            installPlayServices();
        }
        // Takes the start request that the app start recorded.
        Intent starter = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work on this thread, so the starter has finished before
        // the looper is idled.
        Robolectric.buildIntentService(LocationTrackerStarter.class, starter).create().handleIntent();
        // Runs the callbacks posted meanwhile, such as the location client's connection, before
        // the tracker is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return LocationTrackerImp.getInstance();
    }

    /** Runs each service the app started, as Android would, until none is left; names them. */
    public static List<String> runStartedServices() throws Exception {
        List<String> ran = new ArrayList<String>();
        Intent intent;
        // Loops until the queue is empty, so services started by a service run here are run as
        // well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // asSubclass throws ClassCastException if a started service is not an IntentService.
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
            ran.add(service.getSimpleName());
        }
        return ran;
    }

    /** The interval of the newest GPS request, or -1 when none is left. */
    public static long gpsInterval() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        List<android.location.LocationRequest> requests = shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER);
        // With requests at 5000 ms and then 1000 ms intervals this gives 1000; an empty list gives
        // -1.
        return requests.isEmpty() ? -1 : requests.get(requests.size() - 1).getIntervalMillis();
    }

    public static Object getField(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses; an unknown
        // name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Location fix(String provider, double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The elapsed-realtime stamp is set to now, so code that judges age by elapsed time sees
        // the fix as fresh, while its wall time stays the given value.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
