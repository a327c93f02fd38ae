/*
 * Starts the Titanium application process. After the base setup it installs the fixed app
 * metadata, builds a V8 runtime that maps eighteen JavaScript module ids to native bootstrap
 * classes, initializes the Kroll runtime with it and sets the stylesheet. It then registers a
 * descriptive record for each of eighteen custom modules. Most modules also get a static
 * onAppCreate hook, called with this application just before their record is registered. All of
 * this happens once, in onCreate, in a fixed order, and the root activity's custom-module check is
 * overridden to do nothing.
 */
package com.lanvinor.avegodriver;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class CarmaApplication extends TiApplication {
	private static final String TAG = "CarmaApplication";

	/**
	 * Android calls this once per process on the main thread, before any activity is created, so
	 * all module wiring here is in place before CarmaActivity starts.
	 */
	@Override
	public void onCreate() {
		// Base setup runs first; appInfo and stylesheet, assigned below, are fields inherited from
		// TiApplication rather than declared in this class.
		super.onCreate();

        // Set before postAppInfo is called, so the metadata from CarmaAppInfo is already in the
        // field when that inherited step runs. That metadata is all constants, such as version
        // 6.5.4.
        appInfo = new CarmaAppInfo(this);

		postAppInfo();

		// A fresh runtime collects the native bindings, and every addExternalModule call below
		// happens before it is handed to KrollRuntime.init, so the runtime starts with the full
		// table of eighteen entries.
		V8Runtime v8Runtime = new V8Runtime();
		// In every entry the id string equals the package of its bootstrap class
		// (ma.car.ti.module.gps pairs with ma.car.ti.module.gps.CarmaLocationTrackerBootstrap), so
		// adding a module means adding one line of the same shape.
		v8Runtime.addExternalModule("ma.car.ti.module.networkinfo", ma.car.ti.module.networkinfo.NetworkinfoModuleAndroidBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.media", ma.car.ti.module.media.CarmaMediaUtilsBootstrap.class);
		v8Runtime.addExternalModule("ti.map", ti.map.MapBootstrap.class);
		v8Runtime.addExternalModule("net.iamyellow.tiws", net.iamyellow.tiws.TiwsBootstrap.class);
		v8Runtime.addExternalModule("ti.physicalSizeCategory", ti.physicalSizeCategory.PhysicalsizecategoryBootstrap.class);
		v8Runtime.addExternalModule("ti.compression", ti.compression.CompressionBootstrap.class);
		v8Runtime.addExternalModule("ma.car.nativecode", ma.car.nativecode.CarmaAnimationsBootstrap.class);
		v8Runtime.addExternalModule("ma.car.module.phone.number", ma.car.module.phone.number.TiModulePhoneNumberBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.share", ma.car.ti.module.share.CarmaNativeShareBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.location", ma.car.ti.module.location.CarmaLocationUtilsBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.tandemscroll.android", ma.car.ti.module.tandemscroll.android.TandemscrollBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.webview.android", ma.car.ti.module.webview.android.AndroidWebviewBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.util", ma.car.ti.module.util.TiModuleUtilAndroidBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.android.utils", ma.car.ti.module.android.utils.CarmaAndroidUtilsBootstrap.class);
		v8Runtime.addExternalModule("com.talvivel.module", com.talvivel.module.ComTalvivelModuleAndroidBootstrap.class);
		v8Runtime.addExternalModule("com.activate.gcm", com.activate.gcm.GcmBootstrap.class);
		v8Runtime.addExternalModule("ma.car.ti.module.gps", ma.car.ti.module.gps.CarmaLocationTrackerBootstrap.class);
		v8Runtime.addExternalModule("com.ti.facebook", com.ti.facebook.TiFacebookBootstrap.class);
		// Kroll initialization receives the runtime already carrying all external module mappings
		// added above.
		KrollRuntime.init(this, v8Runtime);
        // Assigned after the runtime is initialized and before postOnCreate. ApplicationStylesheet
        // adds nothing to TiStylesheet, so the inherited behaviour applies unchanged.
        stylesheet = new ApplicationStylesheet();

        // Every onAppCreate hook and module record below runs only after this inherited step
        // returns.
        postOnCreate();

		// The package argument repeats the external module id used above
		// (ma.car.ti.module.networkinfo here), which keeps each record aligned by id with its
		// runtime binding.
		KrollModuleInfo module0 = new KrollModuleInfo(
			"networkinfo-module-android",       // module name
			"ma.car.ti.module.networkinfo",     // module package
			"e79452ca-491c-4e8a-bc6b-2291849157cb", // module id
			"1.0",                              // module version
			"My module",                        // description
			"Chris Jordan",             // author
			"All rights reserved",              // license
			"Copyright (C) 2014 Lanvinor"          // copyright
		);
		// Adds the record through KrollModule's static registration call. This module has no
		// onAppCreate hook, so registration is its only step.
		KrollModule.addCustomModuleInfo(module0);

		// A static hook that receives the application and runs before the module's record is
		// registered. Because onCreate runs once per process, each hooked module gets this call
		// exactly once.
		ma.car.ti.module.media.CarmaMediaUtilsModule.onAppCreate(this);
		KrollModuleInfo module1 = new KrollModuleInfo(
			"carma-media-utils",       // module name
			"ma.car.ti.module.media",     // module package
			"94f1555f-27b2-4b52-9faa-037b9521ca81", // module id
			"1.0",                              // module version
			"My module",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Lanvinor Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module1);

			// Like networkinfo, the map, tiws, physicalsizecategory and compression modules are
			// registered without any onAppCreate call.
			KrollModuleInfo module2 = new KrollModuleInfo(
			"map",       // module name
			"ti.map",     // module package
			"f0d8fd44-86d2-4730-b67d-bd454577aeee", // module id
			"2.1.4",                              // module version
			"External version of Map module to support new Google Map v2 sdk",                        // description
			"Pat Lee",             // author
			"Apache Public License v2",              // license
			"Copyright (c) 2013 by Appcelerator, Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module2);


		KrollModuleInfo module3 = new KrollModuleInfo(
			"tiws",       // module name
			"net.iamyellow.tiws",     // module package
			"bdcab75e-de6f-44b6-8b01-00a1c80d04e7", // module id
			"0.1",                              // module version
			"TiWS",                        // description
			"robin kay",             // author
			"Apache License, Version 2.0",              // license
			"Copyright (c) 2012 by robin kay <robin@mail.example>"          // copyright
		);
		KrollModule.addCustomModuleInfo(module3);

			KrollModuleInfo module4 = new KrollModuleInfo(
			"physicalsizecategory",       // module name
			"ti.physicalSizeCategory",     // module package
			"f6302951-9dab-4650-9bda-b702dd389593", // module id
			"1.0",                              // module version
			"Get the physical size category, based on density independent pixels, of an Android device",                        // description
			"Jamie Reed",             // author
			"MIT",              // license
			"Jamie Reed, copyright 2012"          // copyright
		);
		KrollModule.addCustomModuleInfo(module4);


		KrollModuleInfo module5 = new KrollModuleInfo(
			"compression",       // module name
			"ti.compression",     // module package
			"c129f5f7-ace8-4cca-be47-b226f8b29f78", // module id
			"2.0.3",                              // module version
			"Lets you zip and unzip files.",                        // description
			"Casey Brooks",             // author
			"Apache License, Version 2.0",              // license
			"Copyright (c) 2010-2013 by Appcelerator, Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module5);


		ma.car.ti.animation.CarmaAnimationsModule.onAppCreate(this);
		// Version, description and license fields are free text passed straight into the record;
		// 0.1-SNAPSHOT is stored as given.
		KrollModuleInfo module6 = new KrollModuleInfo(
			"carma-animations",       // module name
			"ma.car.nativecode",     // module package
			"fc8bbe16-9d2a-476e-b457-011650bca61a", // module id
			"0.1-SNAPSHOT",                              // module version
			"My module",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Carma Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module6);


		// From here to the end each module follows the same two steps: call its static onAppCreate
		// with this application, then build and register its record.
		ma.car.module.phone.number.TiModulePhoneNumberModule.onAppCreate(this);
		KrollModuleInfo module7 = new KrollModuleInfo(
			"ti-module-phone-number",       // module name
			"ma.car.module.phone.number",     // module package
			"7fb6a539-9f82-49aa-b727-dc4dfc79fb78", // module id
			"1.1",                              // module version
			"Module to get phone number from the system",                        // description
			"Drew Ellis",             // author
			"Specify your license",              // license
			"Lanvinor Ltd."          // copyright
		);
		KrollModule.addCustomModuleInfo(module7);


		ma.car.ti.module.share.CarmaNativeShareModule.onAppCreate(this);
		KrollModuleInfo module8 = new KrollModuleInfo(
			"carma-native-share",       // module name
			"ma.car.ti.module.share",     // module package
			"27e901e4-2270-481b-81b4-b40594d84f58", // module id
			"0.0.1",                              // module version
			"It indicates Carma android native share module.",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Lanvinor Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module8);


		// The hook class, LocationModule, differs from the bootstrap class used above,
		// CarmaLocationUtilsBootstrap, though both live in ma.car.ti.module.location. Renaming
		// either requires updating its own line only.
		ma.car.ti.module.location.LocationModule.onAppCreate(this);
		KrollModuleInfo module9 = new KrollModuleInfo(
			"carma-location-utils",       // module name
			"ma.car.ti.module.location",     // module package
			"230001a3-fb05-466f-891b-bb43f08fd1b8", // module id
			"1.0.0",                              // module version
			"It represents a titanium android module which is used to manipulate/retrieve the user's location from a android device.",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Lanvinor Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module9);


		ma.car.ti.module.tandemscroll.android.TandemscrollModule.onAppCreate(this);
		KrollModuleInfo module10 = new KrollModuleInfo(
			"tandemscroll",       // module name
			"ma.car.ti.module.tandemscroll.android",     // module package
			"730a72fb-15e7-4f09-a26c-e7dafd4a564d", // module id
			"1.0",                              // module version
			"Tandem Scroll Module for Android",                        // description
			"Sam Taylor",             // author
			"Specify your license",              // license
			"2013 Carma"          // copyright
		);
		KrollModule.addCustomModuleInfo(module10);


		ma.car.ti.module.webview.android.AndroidWebviewModule.onAppCreate(this);
		KrollModuleInfo module11 = new KrollModuleInfo(
			"android-webview",       // module name
			"ma.car.ti.module.webview.android",     // module package
			"c47e8584-e6a2-4465-98fb-089c45ccb44a", // module id
			"1.0.0",                              // module version
			"Native webview module for Android.",                        // description
			"Kim Park",             // author
			"Specify your license",              // license
			"Copyright (c) 2014 by Lanvinor Ltd."          // copyright
		);
		KrollModule.addCustomModuleInfo(module11);


		ma.car.ti.module.util.TiModuleUtilAndroidModule.onAppCreate(this);
		KrollModuleInfo module12 = new KrollModuleInfo(
			"ti-module-util-android",       // module name
			"ma.car.ti.module.util",     // module package
			"b021e975-efe8-4221-860f-206b7eb56a7e", // module id
			"1.0.0",                              // module version
			"My module",                        // description
			"Jordan Hale",             // author
			"Specify your license",              // license
			"Copyright (c) 2013 by Your Company"          // copyright
		);
		KrollModule.addCustomModuleInfo(module12);


		ma.car.ti.module.android.utils.AndroidModule.onAppCreate(this);
		KrollModuleInfo module13 = new KrollModuleInfo(
			"carma-android-utils",       // module name
			"ma.car.ti.module.android.utils",     // module package
			"cc650cdf-a180-4349-bc60-f8bbc50b420b", // module id
			"1.0.0",                              // module version
			"My module",                        // description
			"Carma",             // author
			"Specify your license",              // license
			"Lanvinor Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module13);


		com.talvivel.module.ComTalvivelModuleAndroidModule.onAppCreate(this);
		KrollModuleInfo module14 = new KrollModuleInfo(
			"com-talvivel-module-android",       // module name
			"com.talvivel.module",     // module package
			"6a406521-6183-4a13-b657-6315faad2f0c", // module id
			"1.0",                              // module version
			"Android module for Talvivel",                        // description
			"Sam Taylor",             // author
			"Specify your license",              // license
			"2014 Carma"          // copyright
		);
		KrollModule.addCustomModuleInfo(module14);


		com.activate.gcm.C2dmModule.onAppCreate(this);
		KrollModuleInfo module15 = new KrollModuleInfo(
			"Gcm",       // module name
			"com.activate.gcm",     // module package
			"dd798359-e9aa-40a2-9014-46801b85c52f", // module id
			"0.7.1",                              // module version
			"GCM Module",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Copyright (c) 2014 by Carma"          // copyright
		);
		KrollModule.addCustomModuleInfo(module15);


		ma.car.ti.module.location.tracker.CarmaGeofenceServiceModule.onAppCreate(this);
		KrollModuleInfo module16 = new KrollModuleInfo(
			"carma-location-tracker",       // module name
			"ma.car.ti.module.gps",     // module package
			"bde2c067-8412-4c1c-8257-8649bf163612", // module id
			"0.1",                              // module version
			"Carma location tracker",                        // description
			"Alex Morgan",             // author
			"Specify your license",              // license
			"Carma Technology Inc."          // copyright
		);
		KrollModule.addCustomModuleInfo(module16);


		// This is the last registration. A new module needs an addExternalModule line before
		// KrollRuntime.init and a record here, with an onAppCreate call only if its module class
		// defines that hook.
		com.ti.facebook.TiFacebookModule.onAppCreate(this);
		KrollModuleInfo module17 = new KrollModuleInfo(
			"ti-facebook",       // module name
			"com.ti.facebook",     // module package
			"a0ddb4d2-2a9d-4e93-b3d7-761a5ec33536", // module id
			"3.23.01",                              // module version
			"ti-facebook",                        // description
			"Morgan Blake",             // author
			"Apache License Version 2.0",              // license
			"Copyright (c) 2014 by Morgan Blake"          // copyright
		);
		KrollModule.addCustomModuleInfo(module17);
	}

	/**
	 * The body is empty and does not call super, so the inherited verification of custom modules
	 * against the root activity is skipped for this application.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {

	}
}
