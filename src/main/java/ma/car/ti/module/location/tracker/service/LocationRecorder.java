package ma.car.ti.module.location.tracker.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationClient;

import ma.car.ti.module.location.tracker.LocationTrackerImp;

import org.appcelerator.kroll.common.Log;

/**
 * This task is responsible for updated location saving. Usually the location
 * has been consumed by listeners, at this point, just try to starting locaton
 * tracker service if it is not started yet.
 * 
 */
public class LocationRecorder extends IntentService {

	public static final String TAG = "LocationRecorder";
	/**
	 * Identifies the PendingIntent. Changing it yields a new one and leaves earlier registrations
	 * pointing at the old.
	 */
	public static final int LOCATION_RECORDER_REQUEST_CODE = 13313;

	public LocationRecorder() {
		super(TAG);
	}

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 * 
	 * @param name
	 */
	public LocationRecorder(String name) {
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
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			Log.w(TAG, "No location information found, ignore it.");
			return;
		}
		// Same key LocationUpdateDiskLogger.startService writes. Extras being present doesn't
		// guarantee it, so location can be null.
		Location location = bundle.getParcelable(LocationClient.KEY_LOCATION_CHANGED);
		LocationCache.getInstance().add(location);
		
		// Returns at once unless the logger's tag is loggable at DEBUG.
		LocationUpdateDiskLogger.startService(getApplicationContext(), location);

		// The tracker is started only when no instance exists. Startup runs in
		// LocationTrackerStarter's own worker.
		if (LocationTrackerImp.getInstance() != null) {
			// Ignore only if tracker service has already started.
		} else {
			// Start tracker service.
			LocationTrackerStarter.start(getApplicationContext());
		}
	}

	/**
	 * <p> Create a <code>PendingIntent</code> that delivers received location
	 * data to this <code>LocationRecorder</code>. </p>
	 * 
	 * @param context
	 * @return
	 */
	public static PendingIntent newPendingIntent(Context context) {
		Intent intent = new Intent(context, LocationRecorder.class);
		// A fixed request code plus FLAG_UPDATE_CURRENT makes repeated calls reuse one
		// PendingIntent instead of creating more.
		return PendingIntent.getService(context, LOCATION_RECORDER_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
