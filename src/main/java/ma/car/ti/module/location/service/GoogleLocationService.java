/*
 * Serves location through a delegated Google Play location client: update requests are built from
 * a config, wrapped in a listener kept in a list, and handed to the delegate on the main looper.
 * Each listener forwards fixes to its own request callback and then to every callback registered
 * on the base class. Removal finds the listener by the original callback so the same wrapper
 * object reaches the delegate.
 */
package ma.car.ti.module.location.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ma.car.ti.module.location.LocationRequestConfig;

public class GoogleLocationService extends GenericLocationService implements
		LocationService {

	private static final String TAG = "GoogleLocationService";

	private Context context;
	private DelegatedGooglePlayLocationService delegate;
	private List<LocationUpdateCallback> registeredLocationListeners;

	public GoogleLocationService(Context context) {
		super();

		if (null == context) {
			throw new NullPointerException();
		}

		this.context = context;
		this.delegate = new DelegatedGooglePlayLocationService(this.context);
		registeredLocationListeners = new CopyOnWriteArrayList<LocationUpdateCallback>();
		// The delegate is started here, so it has been started before any last-location or update
		// call goes through it.
		this.delegate.start();
	}

	@Override
	public void getLastKnownLocation(Callback<Location> callback) {
		this.delegate.getLastLocation(callback);
	}

	@Override
	public void getLastKnownLocation(final List<String> providers,
			final Callback<Location> callback) {
		if (null != callback) {
			// Wraps the caller's callback so only a fix whose provider is in the given list is
			// passed on; other fixes are dropped without any call.
			getLastKnownLocation(new Callback<Location>() {

				@Override
				public void execute(Location location) {
					String provider = location.getProvider();

					if (providers.contains(provider)) {
						callback.execute(location);
					}

				}
			});
		}
	}

	@Override
	public void requestLocationUpdate(LocationRequestConfig config,
			Callback<Location> callback) {

		LocationRequest request = LocationRequest.create();
		long duration;

		// A zero duration means the config gives an absolute wall-clock expiry; for example an
		// expiration time of now plus 60000 ms yields a duration of 60000 ms.
		if (config.getExpirationDuration() == 0l) {
			duration = config.getExpirationTime() - System.currentTimeMillis();
		} else {
			duration = config.getExpirationDuration();
		}

		request.setExpirationDuration(duration);
		// The request's expiration time is on the elapsed-realtime clock, so the remaining
		// duration is added to that clock rather than to wall-clock time.
		request.setExpirationTime(SystemClock.elapsedRealtime() + duration);
		request.setFastestInterval(config.getFastestInterval());
		request.setInterval(config.getInterval());
		request.setSmallestDisplacement((float) config.getSmallestDisplacement());
		request.setPriority(config.getPriority());

		LogUtil.debug(TAG,
				MessageFormat.format("Requesting location update({0})...",
						request));
		LocationUpdateCallback listener = new LocationUpdateCallback(callback);
		registeredLocationListeners.add(listener);
		delegate.requestLocationUpdates(request, listener, context.getMainLooper());
		LogUtil.debug(TAG, "Location Update request has been accepted.");

	}

	@Override
	public void removeLocationUpdate(Callback<Location> callback) {
		if (null != callback) {

			// Matching is by identity with the callback given at request time; the copy-on-write
			// list iterates a snapshot, so removing entries inside the loop is allowed, and null
			// entries are pruned on the way.
			for (LocationUpdateCallback registeredLocationListener : registeredLocationListeners) {

				if (null != registeredLocationListener) {
					if (registeredLocationListener.delegate == callback) {
						delegate.removeLocationUpdates(registeredLocationListener);
						registeredLocationListeners
								.remove(registeredLocationListener);
						LogUtil.debug(TAG,
								"Location Update request has been removed.");
					}
				} else {
					registeredLocationListeners
							.remove(registeredLocationListener);
				}
			}
		}
	}

	@Override
	public boolean isAvailable() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Availability is reported only from whether the GPS provider is enabled.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onLocationCallbackRemoved(Callback<Location> callback) {

	}

	private class LocationUpdateCallback implements LocationListener {

		private static final String TAG = LogUtil.LOCATION_CHANGE_TAG;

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
			LogUtil.trace(TAG, message);

			if (null != delegate) {
				delegate.execute(loc);
			}

			// A callback both passed to a request and registered on the base class receives each
			// fix twice.
			for (Callback<Location> callback : registeredCallbacks) {
				callback.execute(loc);
			}
		}
	}
}
