/*
 * Bridges one shared LocationService to Titanium scripts, which can check availability, read the
 * last known position, subscribe to location events and start or stop an update request described
 * by a LocationRequestConfig. The static service is built once at app start and used by every
 * module instance. Script listeners are wrapped, kept per event type for later removal and
 * registered with the service. Each Location delivered is turned into an event map by
 * createCallbackObject before the script function is called asynchronously.
 */
package ma.car.ti.module.location;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ma.car.ti.module.location.service.LocationService;
import ma.car.ti.module.location.service.LocationServiceFactory;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;

@Kroll.module
public class LocationModule extends KrollModule {
	private static final String TAG = "LocationModule";
	/**
	 * Set by onAppCreate; the methods that call it do not check for null, so app creation must run
	 * first.
	 */
	private static LocationService locationService;

	private enum EventType {
		LOCATION_CHANGE("location");

		private final String name;

		private EventType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches case-insensitively, so "Location" and "LOCATION" both give LOCATION_CHANGE. An
		 * unknown or null name gives null, which callers treat as a no-op.
		 */
		public static EventType parse(String name) {
			for (EventType e : values()) {
				if (e.getName().equalsIgnoreCase(name)) return e;
			}

			return null;
		}
	}
	
	/**
	 * Bit flags 1, 2 and 4 that scripts pass to LocationRequestConfig.addProvider and may combine.
	 */
	@Kroll.constant public static final int PROVIDER_GPS = LocationRequestConfig.GPS_PROVIDER;
	@Kroll.constant public static final int PROVIDER_NETWORK = LocationRequestConfig.NETWORK_PROVIDER;
	@Kroll.constant public static final int PROVIDER_PASSIVE = LocationRequestConfig.PASSIVE_PROVIDER;
	
	@Kroll.constant public static final int PRIORITY_HIGH_ACCURACY         = LocationRequest.PRIORITY_HIGH_ACCURACY;
	@Kroll.constant public static final int PRIORITY_BALANCED_POWER_ACCURACY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	@Kroll.constant public static final int PRIORITY_LOW_POWER               = LocationRequest.PRIORITY_LOW_POWER;
	@Kroll.constant public static final int PRIORITY_NO_POWER          = LocationRequest.PRIORITY_NO_POWER;

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app) {
		if(locationService == null) {
			synchronized(LocationModule.class) {
				if(locationService == null) {
					locationService = LocationServiceFactory.newInstance(app.getApplicationContext());
				}
			}
		}
		Log.d(TAG, "Carma Location Model - initialled");
	}

	/**
	 * Per-module registry of wrappers, needed because removal must find the exact wrapper handed
	 * to the service for a given script function.
	 */
	private ConcurrentHashMap<EventType, CopyOnWriteArrayList<LocationUpdateCallback>> callbackReferences = 
			new ConcurrentHashMap<LocationModule.EventType, CopyOnWriteArrayList<LocationUpdateCallback>>();

	/**
	 * The same instance goes to both requestLocationUpdate and removeLocationUpdate, so it
	 * identifies this module's update request in both calls.
	 */
	private LocationService.Callback<Location> emptyCallbackReference = new LocationService.Callback<Location>() {
		@Override
		public void execute(Location result) {
			// Purpose is to do nothing.
		}
		
	};

	private LocationRequestConfig config;

	@Kroll.method
	@Kroll.getProperty
	public boolean getLocationServicesEnabled() {
		return locationService.isAvailable();
	}
	
	@Kroll.method
	public boolean isLocationServicesEnabled() {
		return locationService.isAvailable();
	}

	@Kroll.method
	public void getCurrentPosition(final KrollFunction callback) {
		// A null callback is ignored rather than starting a lookup whose result would go nowhere.
		if(callback == null) {
			return;
		}
		
		locationService.getLastKnownLocation(new LocationService.Callback<Location>() {
			@Override
			public void execute(Location result) {
				callback.callAsync(getKrollObject(), createCallbackObject(result));
			}
		});
	}

	@Kroll.method
	public void addEventListener(final String name, final KrollFunction callback) {
		EventType eventType = EventType.parse(name);
		if(eventType == null) {
			return;
		}
		
		switch (eventType) {
			case LOCATION_CHANGE: {
				// A null callback still registers a wrapper. Its execute skips a null delegate, so
				// such a listener never fires. The wrapper is stored before reaching the service
				// so it can be found again.
				LocationUpdateCallback locationUpdateCallback = new LocationUpdateCallback(callback);
				getLocationUpdateCallbacks(EventType.LOCATION_CHANGE).add(locationUpdateCallback);
				locationService.addLocationCallback(locationUpdateCallback);
				break;
			}
		}
	}
	
	@SuppressWarnings("incomplete-switch")
	@Kroll.method
	public void removeEventListener(String name, KrollFunction callback) {
		EventType eventType = EventType.parse(name);
		if(eventType == null || callback == null) {
			return;
		}
		
		List<LocationUpdateCallback> callbacks = getLocationUpdateCallbacks(eventType);
		// Iteration runs over a copy-on-write snapshot, so removing inside the loop is allowed.
		// Matching is by reference, so every wrapper of the same function, duplicates included, is
		// removed.
		for(LocationUpdateCallback c : callbacks) {
			if(c.delegate == callback) {
				callbacks.remove(c);
				
				switch (eventType) {
					case LOCATION_CHANGE: {
						locationService.removeLocationCallback(c);
						break;
					}
				}
			}
		}
	}
	
	@Kroll.getProperty(name="config")
	public LocationRequestConfig getConfig() {
		return config;
	}
	
	@Kroll.method
	public void requestLocationUpdate(LocationRequestConfig config) {
		// Any earlier request is withdrawn before a new one is made. Passing null therefore only
		// stops updates and leaves the previous config returned by getConfig.
		if(this.config != null) {
			locationService.removeLocationUpdate(emptyCallbackReference);
		}
		
		if(config != null) {
			this.config = config;
			locationService.requestLocationUpdate(config, emptyCallbackReference);
		}
	}
	
	@Kroll.method
	public void stopLocationUpdate() {
		// Withdraws the request without clearing config, so getConfig still returns the last
		// config used.
		locationService.removeLocationUpdate(emptyCallbackReference);
	}
	
	@Kroll.method
	public LocationRequestConfig createLocationRequestConfig(Object[] args) {
		return new LocationRequestConfig(args);
	}

	/**
	 * Adapts a script function to the service callback, calling it asynchronously with the
	 * module's Kroll object as its receiver.
	 */
	private class LocationUpdateCallback implements LocationService.Callback<Location> {
		private KrollFunction delegate;

		public LocationUpdateCallback(KrollFunction delegate) {
			this.delegate = delegate;
		}

		@Override
		public void execute(Location result) {
			if(this.delegate != null) {
				this.delegate.callAsync(getKrollObject(), LocationModule.this.createCallbackObject(result));
			}
		}
	}

	/**
	 * Builds the event map scripts receive: success, coords (latitude, longitude, accuracy,
	 * timestamp, userGenerated false) and provider.name. A null location still reports success
	 * true, with every number 0 and an empty provider name.
	 */
	private HashMap<Object, Object> createCallbackObject(Location location) {
		HashMap<Object, Object> evt = new HashMap<Object, Object>();

		evt.put("success", true);

		HashMap<Object, Object> coords = new HashMap<Object, Object>();
		coords.put("userGenerated", false);
		coords.put("latitude", location == null ? 0 : location.getLatitude());
		coords.put("longitude", location == null ? 0 : location.getLongitude());
		coords.put("accuracy", location == null ? 0.0f : location.getAccuracy());
		coords.put("timestamp", location == null ? 0 : location.getTime());

		evt.put("coords", coords);

		HashMap<Object, Object> provider = new HashMap<Object, Object>();
		provider.put("name", location == null ? "" : location.getProvider());

		evt.put("provider", provider);

		return evt;
	}

	private CopyOnWriteArrayList<LocationUpdateCallback> getLocationUpdateCallbacks(EventType eventType) {
		// The first request for an event type creates and stores an empty list, so callers never
		// receive null.
		CopyOnWriteArrayList<LocationUpdateCallback> callbacks = callbackReferences.get(eventType);
		
		if(callbacks == null) {
			callbacks = new CopyOnWriteArrayList<LocationModule.LocationUpdateCallback>();
			callbackReferences.put(eventType, callbacks);
		}
		
		return callbacks;
	}
}
