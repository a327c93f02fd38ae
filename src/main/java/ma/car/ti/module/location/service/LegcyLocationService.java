/*
 * Serves location directly from the platform LocationManager. Last-known lookups query each
 * enabled provider and pick the best fix by age, accuracy and provider. Update requests register
 * one listener per call with every enabled provider in the config, and a shared scheduler
 * unregisters it once the expiry elapses. Listeners forward fixes to their request callback and
 * then to every callback registered on the base class.
 */
package ma.car.ti.module.location.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ma.car.ti.module.location.LocationRequestConfig;

public class LegcyLocationService extends GenericLocationService implements
		LocationService {

	protected static final String TAG = "LocationService";

	/**
	 * Shared by every instance; each expiring request schedules its removal task on it.
	 */
	static ScheduledExecutorService DEFAULT_SCHEDULED_SERVICE = new ScheduledThreadPoolExecutor(
			0);

	/**
	 * Two minutes in milliseconds.
	 */
	private static final long TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Accuracy difference in meters beyond which a location counts as
	 * significantly less accurate.
	 */
	private static final int LIMITED_ACCURATE = 200;

	private Context context;
	private LocationManager delegate;
	private List<LocationUpdateCallback> registeredLocationListeners;

	public LegcyLocationService(Context context) {
		super();

		if (null == context) {
			throw new NullPointerException();
		}

		this.context = context;
		this.delegate = (LocationManager) this.context
				.getSystemService(Context.LOCATION_SERVICE);
		registeredLocationListeners = new CopyOnWriteArrayList<LegcyLocationService.LocationUpdateCallback>();
	}

	@Override
	public boolean isAvailable() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void getLastKnownLocation(Callback<Location> callback) {
		// The best fix across all enabled providers is passed on, which is null when none has a
		// fix; the callback still runs with that null.
		Location last = getLastKnownLocation(getEnabledProviders());

		if (null != callback) {
			callback.execute(last);
		}
	}

	@Override
	public void getLastKnownLocation(List<String> providers,
			Callback<Location> callback) {
		Location last = getLastKnownLocation(getEnabledProviders(providers));

		if (null != callback) {
			callback.execute(last);
		}
	}

	/**
	 * Providers with no cached fix are skipped; starting from a null best, the first fix always
	 * wins and each later fix replaces it only if isBetterLocation says so. An empty provider list
	 * returns null.
	 */
	private Location getLastKnownLocation(List<String> providers) {
		Location result = null;

		if (!providers.isEmpty()) {
			List<Location> locations = new ArrayList<Location>();

			for (String provider : providers) {
				Location location = delegate.getLastKnownLocation(provider);
				if (null != location) {
					locations.add(location);
				}
			}

			Iterator<Location> iterator = locations.iterator();

			while (iterator.hasNext()) {
				Location location = iterator.next();
				if (isBetterLocation(location, result)) {
					result = location;
				}
			}
		}

		return result;
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result = false;

		if (currentBestLocation == null) {
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Example: a fix at time 300000 against a best at 100000 gives a delta of 200000 ms,
			// above the 120000 ms limit, so it wins without looking at accuracy.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it
				// is considered worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {

				// Check whether the new location fix is more or less
				// accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > LIMITED_ACCURATE;

				// Check if the old and new location are from the same
				// provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(),
						currentBestLocation.getProvider());

				// Determine location quality using a combination of
				// timeliness and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					// Example: a newer fix from the same provider with accuracy 250 against 100
					// gives a delta of 150, within the 200 limit, so it is taken; at 350 the delta
					// of 250 rejects it.
					result = true;
				}
			}
		}

		return result;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Two null provider names count as the same provider.
		return null == provider1 ? null == provider2 : provider1
				.equals(provider2);
	}

	private List<String> getEnabledProviders(List<String> providers) {
		List<String> enables = null;

		// An empty input yields an immutable empty list, so callers get no providers to query
		// rather than a null.
		if (!providers.isEmpty()) {
			enables = new ArrayList<String>();
			for (String provider : providers) {
				if (delegate.isProviderEnabled(provider)) {
					enables.add(provider);
				}
			}
		} else {
			enables = Collections.<String> emptyList();
		}

		return enables;
	}

	private List<String> getEnabledProviders() {
		List<String> enables = null;
		// Each provider the manager returns as enabled is checked again before being kept.
		List<String> providers = delegate.getProviders(true);

		if (!providers.isEmpty()) {
			enables = new ArrayList<String>();
			for (String provider : providers) {
				if (delegate.isProviderEnabled(provider)) {
					enables.add(provider);
				}
			}
		} else {
			enables = Collections.<String> emptyList();
		}

		return enables;
	}

	@Override
	public void requestLocationUpdate(LocationRequestConfig config,
			Callback<Location> callback) {
		List<String> providers = getEnabledProviders(config.getProviders());
		long minTime = config.getInterval();
		float minDistance = (float) config.getSmallestDisplacement();

		long expiresIn;
		// A zero duration means the expiry is an absolute wall-clock time, so the remaining
		// milliseconds are computed from it; an expiry of now plus 30000 gives 30000.
		if (config.getExpirationDuration() == 0l) {
			expiresIn = config.getExpirationTime() - System.currentTimeMillis();
		} else {
			expiresIn = config.getExpirationDuration();
		}
		LocationUpdateCallback listener = new LocationUpdateCallback(callback);
		// The listener is kept before any provider is asked, so removeLocationUpdate can find it
		// even if no provider was enabled or nothing was requested.
		registeredLocationListeners.add(listener);
		LogUtil.debug(LogUtil.LOCATION_CHANGE_TAG,
				MessageFormat.format("Request location updates from {0}...",
						providers));
		// The same listener is registered with every provider, so one removal by callback stops
		// all of them.
		for (String provider : providers) {
			requestLocationUpdates(provider, minTime, minDistance, expiresIn,
					listener);
		}
	}

	@Override
	public void removeLocationUpdate(Callback<Location> callback) {
		if (null != callback) {
			// Matches by identity with the request's callback; the copy-on-write list iterates a
			// snapshot, so removal inside the loop does not disturb it.
			for (final LocationUpdateCallback listener : registeredLocationListeners) {
				if (listener.delegate == callback) {
					delegate.removeUpdates(listener);
					registeredLocationListeners.remove(listener);
				}
			}
		}
	}

	private void requestLocationUpdates(String provider, long minTime,
			float minDistance, long expiration,
			final LocationListener listener) {
		// With no positive time left nothing is requested from this provider, and no removal is
		// scheduled.
		if (expiration > 0l) {
			delegate.requestLocationUpdates(provider, minTime, minDistance,
					listener, context.getMainLooper());

			// Stop the updates once the expiration has elapsed
			DEFAULT_SCHEDULED_SERVICE.schedule(new Runnable() {

				@Override
				public void run() {
					// Runs on the scheduler's thread after the expiry and unregisters the listener
					// from every provider it was given to; the listener stays in
					// registeredLocationListeners.
					delegate.removeUpdates(listener);
				}
			}, expiration, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	protected void onLocationCallbackRemoved(Callback<Location> callback) {
		if (!registeredLocationListeners.isEmpty()) {
		}
	}

	private class LocationUpdateCallback implements LocationListener {

		private Callback<Location> delegate;

		public LocationUpdateCallback(Callback<Location> callback) {
			this.delegate = callback;
		}

		@Override
		public void onLocationChanged(Location loc) {
			String message = MessageFormat
					.format("Location Changed - ({0,number,##.#####},{1,number,##.#####}), {2} at {3} from {4}.",
							loc.getLatitude(), loc.getLongitude(),
							loc.getAccuracy(), new Date(loc.getTime()),
							loc.getProvider());
			LogUtil.trace(LogUtil.LOCATION_CHANGE_TAG, message);

			if (null != delegate) {
				delegate.execute(loc);
			}

			// Callbacks registered on the base class are notified after the request callback, so
			// one present in both receives each fix twice.
			for (Callback<Location> callback : registeredCallbacks) {
				callback.execute(loc);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// The provider status callbacks only log at verbose level and change no state.
			Log.v(TAG, MessageFormat.format(
					"Location Provider({0}) Status Changed - {1}.", provider,
					status));
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v(TAG, MessageFormat.format(
					"Location Provider({0}) has been enabled.", provider));
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v(TAG, MessageFormat.format(
					"Location Provider({0}) has been disabled.", provider));
		}
	}
}
