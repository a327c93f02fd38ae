// Stand-in for Google Play services (the 4.x location API): a small replacement that hands the work
// on to android.location.LocationManager and checks its fixes against the added geofences.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Methods here work whether or not connect() has finished, whereas the real 4.x client throws
 * IllegalStateException when it is not connected.
 */
public class LocationClient implements GooglePlayServicesClient {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";
	private static final String EXTRA_TRANSITION = "com.google.android.location.GEOFENCE_TRANSITION";
	private static final String EXTRA_REQUEST_IDS = "com.google.android.location.GEOFENCE_REQUEST_IDS";
	private static final String EXTRA_ERROR_CODE = "com.google.android.location.GEOFENCE_ERROR_CODE";

	public static interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public static interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private final Context context;
	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** One platform listener for each LocationListener or PendingIntent that asked for updates. */
	private final Map<Object, android.location.LocationListener> updates = new ConcurrentHashMap<Object, android.location.LocationListener>();
	private final Map<String, Geofence.Circle> geofences = new LinkedHashMap<String, Geofence.Circle>();
	private final Set<String> insideGeofences = new HashSet<String>();
	private PendingIntent geofenceIntent;
	private android.location.LocationListener geofenceMonitor;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void connect() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (result == ConnectionResult.SUCCESS) {
					connectionCallbacks.onConnected(new Bundle());
				} else {
					connectionFailedListener.onConnectionFailed(new ConnectionResult(result));
				}
			}
		});
	}

	@Override
	public void disconnect() {
		for (Object key : updates.keySet()) {
			stopUpdates(key);
		}
		clearGeofences();
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		requestLocationUpdates(request, listener, Looper.getMainLooper());
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
		startUpdates(listener, request, new PlatformListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		}, looper);
	}

	/**
	 * Each fix starts the PendingIntent with the fix as the extra KEY_LOCATION_CHANGED.
	 */
	public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
		startUpdates(callbackIntent, request, new PlatformListener() {
			@Override
			public void onLocationChanged(Location location) {
				send(callbackIntent, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
			}
		}, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		stopUpdates(listener);
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		stopUpdates(callbackIntent);
	}

	/**
	 * Every call reports status 0 here, with no limit on how many geofences are kept, unlike Play
	 * services, which allows at most 100 per app.
	 */
	public void addGeofences(List<Geofence> newGeofences, PendingIntent pendingIntent,
			final OnAddGeofencesResultListener listener) {
		final String[] ids = new String[newGeofences.size()];
		synchronized (geofences) {
			for (int i = 0; i < ids.length; i++) {
				Geofence.Circle circle = (Geofence.Circle) newGeofences.get(i);
				ids[i] = circle.getRequestId();
				geofences.put(ids[i], circle);
				insideGeofences.remove(ids[i]);
			}
			geofenceIntent = pendingIntent;
			if (geofenceMonitor == null) {
				geofenceMonitor = new PlatformListener() {
					@Override
					public void onLocationChanged(Location location) {
						checkGeofences(location);
					}
				};
				// Geofences are checked only against fixes the passive provider delivers while
				// this object listens, unlike Play services, whose geofencing service watches
				// location on its own.
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, geofenceMonitor,
						Looper.getMainLooper());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAddGeofencesResult(0, ids);
			}
		});
	}

	public void removeGeofences(final List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
		synchronized (geofences) {
			for (String id : geofenceRequestIds) {
				geofences.remove(id);
				insideGeofences.remove(id);
			}
			if (geofences.isEmpty()) {
				stopGeofenceMonitor();
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByRequestIdsResult(0, geofenceRequestIds.toArray(new String[0]));
			}
		});
	}

	/**
	 * Every geofence is removed here, whatever intent it was added with, while Play services
	 * removes only those added with this intent.
	 */
	public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
		clearGeofences();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByPendingIntentResult(0, pendingIntent);
			}
		});
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> triggering = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (ids != null) {
			for (String id : ids) {
				triggering.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
		return triggering;
	}

	/**
	 * Compares the fix with each circle; a circle the fix entered or left is reported once.
	 */
	private void checkGeofences(Location location) {
		List<String> entered = new ArrayList<String>();
		List<String> exited = new ArrayList<String>();
		PendingIntent target;
		synchronized (geofences) {
			target = geofenceIntent;
			float[] distance = new float[1];
			for (Geofence.Circle circle : geofences.values()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), circle.latitude,
						circle.longitude, distance);
				boolean inside = distance[0] <= circle.radius;
				if (inside && insideGeofences.add(circle.requestId)) {
					if ((circle.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
						entered.add(circle.requestId);
					}
				} else if (!inside && insideGeofences.remove(circle.requestId)) {
					if ((circle.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
						exited.add(circle.requestId);
					}
				}
			}
		}
		sendTransition(target, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
		sendTransition(target, Geofence.GEOFENCE_TRANSITION_EXIT, exited);
	}

	private void sendTransition(PendingIntent target, int transition, List<String> ids) {
		if (target != null && !ids.isEmpty()) {
			send(target, new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_REQUEST_IDS,
					ids.toArray(new String[0])));
		}
	}

	private void send(PendingIntent pendingIntent, Intent fillIn) {
		try {
			pendingIntent.send(context, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			stopUpdates(pendingIntent);
		}
	}

	/**
	 * The priority picks the provider: high accuracy GPS, balanced and low power the network, no
	 * power the passive one. A new request for the same receiver replaces the old one. A request
	 * ends when its expiration (elapsed realtime) passes; one already expired asks nothing.
	 */
	private void startUpdates(final Object key, LocationRequest request,
			final android.location.LocationListener listener, Looper looper) {
		stopUpdates(key);
		long expiresIn = request.getExpirationTime() - SystemClock.elapsedRealtime();
		if (expiresIn <= 0) {
			return;
		}
		String provider;
		switch (request.getPriority()) {
		case LocationRequest.PRIORITY_HIGH_ACCURACY:
			provider = LocationManager.GPS_PROVIDER;
			break;
		case LocationRequest.PRIORITY_NO_POWER:
			provider = LocationManager.PASSIVE_PROVIDER;
			break;
		default:
			provider = LocationManager.NETWORK_PROVIDER;
			break;
		}
		updates.put(key, listener);
		// The fastest interval is never passed on, so it has no effect in this stub, unlike Play
		// services, which may deliver fixes up to that rate.
		locationManager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(),
				listener, looper);
		if (request.getExpirationTime() != Long.MAX_VALUE) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (updates.remove(key, listener)) {
						locationManager.removeUpdates(listener);
					}
				}
			}, expiresIn);
		}
	}

	private void stopUpdates(Object key) {
		android.location.LocationListener listener = updates.remove(key);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}

	private void clearGeofences() {
		synchronized (geofences) {
			geofences.clear();
			insideGeofences.clear();
			stopGeofenceMonitor();
		}
	}

	private void stopGeofenceMonitor() {
		if (geofenceMonitor != null) {
			locationManager.removeUpdates(geofenceMonitor);
			geofenceMonitor = null;
		}
	}

	private abstract static class PlatformListener implements android.location.LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
