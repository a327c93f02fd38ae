/*
 * Robolectric check that the app starts as it would on a device. The framework's application must
 * be the app class, and the package's launch intent must resolve to the main activity. Running
 * that activity must fill the script runtime with 18 external modules and set the current activity
 * and the app info. It must also request the location starter service. The test then prints the
 * modules, their infos and the service, so a run shows what came up.
 */
package com.lanvinor.avegodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import ma.car.ti.module.location.tracker.service.LocationTrackerStarter;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does and prints what started; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarmaApplicationTest {

    @Test
    public void startsTheApplicationAndItsModules() {
        // Robolectric creates the application named in the manifest before the test body runs, so
        // this cast fails if the manifest names another class.
        CarmaApplication app = (CarmaApplication) RuntimeEnvironment.getApplication();
        assertEquals("com.lanvinor.avegodriver", app.getPackageName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CarmaActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through its lifecycle up to visible, and every check below
        // depends on that start having run.
        CarmaActivity activity = Robolectric.buildActivity(CarmaActivity.class, launch).setup().get();

        Map<String, Class<? extends KrollExternalModule>> modules = ((V8Runtime) KrollRuntime.getInstance()).getExternalModules();
        // The runtime context must be the same application object Robolectric created, not a
        // second instance.
        assertEquals(18, modules.size());
        assertSame(app, KrollRuntime.getInstance().getContext());
        // The infos are kept for the JVM; this start added the last 18.
        java.util.List<KrollModuleInfo> infos = KrollModule.getCustomModuleInfoList();
        infos = infos.subList(infos.size() - 18, infos.size());
        // Each id in these infos must also be a key of the external-module map, which ties both
        // lists to the same start.
        for (KrollModuleInfo info : infos) {
            assertTrue(info.getId(), modules.containsKey(info.getId()));
        }
        assertTrue(app.getAppInfo() instanceof CarmaAppInfo);
        assertSame(activity, TiApplication.getAppCurrentActivity());
        // getNextStartedService removes and returns the oldest recorded start, so this is the
        // first service the app asked for; with none recorded, getComponent below fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTrackerStarter.class.getName(), started.getComponent().getClassName());

        System.out.println("Started " + app.getClass().getName() + " (" + app.getAppInfo().getName() + " "
                + app.getAppInfo().getVersion() + ") as " + app.getPackageName() + " with its launcher "
                + launch.getComponent().getClassName() + " current");
        for (Map.Entry<String, Class<? extends KrollExternalModule>> module : modules.entrySet()) {
            System.out.println("  module " + module.getKey() + " -> " + module.getValue().getName());
        }
        for (KrollModuleInfo info : infos) {
            System.out.println("  info   " + info);
        }
        System.out.println("  service requested: " + started.getComponent().getClassName());
    }
}
