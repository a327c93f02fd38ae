package ma.car.ti.module.location.tracker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ma.car.ti.module.location.tracker.LocationTrackerImp;
import ma.car.ti.module.location.tracker.exception.GooglePlayServiceNotAvailableException;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

/**
 * If no instance of location tracker service, start it.
 *
 */
public class LocationTrackerStarter extends IntentService {
	
	private static final String TAG = "LTStarter";
	
	public LocationTrackerStarter(){
		super(TAG);
	}

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 * 
	 * @param name
	 */
	public LocationTrackerStarter(String name) {
		super(name);
	}

	/**
	 * The <code>IntentService</code> calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * <code>IntentService</code> stops the service, as appropriate.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LocationTrackerImp ts = LocationTrackerImp.newInstance(getApplicationContext());
		// Already started means nothing to do, so repeated start() calls only cost a service round
		// trip.
		if (ts.isStarted()) {
			// Ingore it, locaton tracker service has already started.
		} else {
			try {
				ts.startAsyn();
				ts.addLifecycleListenerTo(TiApplication.getInstance());
			} catch (GooglePlayServiceNotAvailableException e) {
				// Missing Play services is only logged. The tracker stays stopped until start is
				// called again.
				Log.e(TAG, "Can not start google play service.", e);
			}
		}
	}

	/**
	 * Start this starter service through context.
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, LocationTrackerStarter.class);
		// IntentService queues these intents and handles them one at a time on a single worker.
		context.startService(intent);
	}
}
