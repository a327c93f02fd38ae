/*
 * Process-wide singleton that posts batches of locations to the backend through one Volley request
 * queue. config must receive a non-null CarmaApi before batchLocations is called. batchLocations
 * builds the URL from the base URI and the user id, turns the locations into JSON, attaches the
 * stored Authorization header and enqueues the request, and Volley later reports the result to the
 * listeners the caller passed in.
 */
package ma.car.ti.module.location.tracker.backend;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarmaApiEntryPoint {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile CarmaApiEntryPoint INSTANCE;

	/** Tag Name for Logging */
	private static final String TAG = "CarmaApiEntryPoint";

	private static final String LONGITUDE_KEY = "longitude";

	private static final String LATITUDE_KEY = "latitude";

	private static final String ACCURACY_KEY = "accuracy";

	private static final String TIMESTAMP_KEY = "timestamp";

	private static final String DEVICE_TIMESTAMP_KEY = "updateTimestamp";

	private static final String LOCATIONS_KEY = "locations";

	private CarmaApi api;

	private Context context;

	private RequestQueue requestQueue;

	private Map<String, String> headers;
	public static final String LOCATION_BATCH_API_PATH = "/carmaapi/v2/users/{0}/locations";

	public CarmaApiEntryPoint(Context context) {
		this.context = context;
		requestQueue = Volley.newRequestQueue(context);
		headers = new HashMap<>();
	}

	/**
	 * Only the first caller's context is used to build the instance; contexts passed on later
	 * calls are ignored.
	 */
	public static CarmaApiEntryPoint getInstance(Context context) {
		if (INSTANCE == null) {
			synchronized (CarmaApiEntryPoint.class) {
				if (INSTANCE == null) {
					INSTANCE = new CarmaApiEntryPoint(context);
				}
			}
		}
		return INSTANCE;
	}

	public void config(CarmaApi api) {
		// A null api is ignored and the earlier configuration stays. Each new api overwrites the
		// single Authorization entry in the shared header map.
		if (null != api) {
			this.api = api;

			headers.put("Authorization", "Bearer " + this.api.getToken());
		}
	}

	public boolean isBackendReady() {
		return api != null;
	}

	public Request<JSONObject> batchLocations(List<CarmaLocation> locations,
			Response.Listener<JSONObject> onResponse, Response.ErrorListener onErrorResponse)
			throws JSONException {
		// Call this only after config, since a null api throws NullPointerException here. The user
		// id is passed as a String because MessageFormat would group a number, for example 1234 as
		// "1,234". User 42 gives the base URI plus /carmaapi/v2/users/42/locations.
		String url = buildCarmaApiUrl(LOCATION_BATCH_API_PATH, api.getUserId()+"");
		JSONObject postJson = buildBatchLocationJson(locations);

		Log.v(TAG, "HTTP POST - " + url + ": \n Post data: " + postJson);
		CarmaJsonObjectRequest carmaRequest = new CarmaJsonObjectRequest(url,
				postJson, getCarmaApiHeaders(), onResponse, onErrorResponse);
		// Volley returns the same request it queued, so the caller can keep it and cancel it
		// later.
		return requestQueue.add(carmaRequest);
	}

	private JSONObject buildBatchLocationJson(List<CarmaLocation> locations)
			throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray jsonList = new JSONArray();
		for (CarmaLocation location : locations) {
			JSONObject jsonLocation = new JSONObject();
			// putOpt skips null values, so any field that is null is left out of that location's
			// JSON object.
			jsonLocation.putOpt(LATITUDE_KEY, location.getLatitude());
			jsonLocation.putOpt(LONGITUDE_KEY, location.getLongitude());
			jsonLocation.putOpt(ACCURACY_KEY, location.getAccuracy());
			jsonLocation.putOpt(TIMESTAMP_KEY, location.getTimestamp());
			jsonLocation.putOpt(DEVICE_TIMESTAMP_KEY,
					location.getDeviceTimestamp());

			jsonList.put(jsonLocation);

		}
		json.putOpt(LOCATIONS_KEY, jsonList);
		return json;
	}

	private Map<String, String> getCarmaApiHeaders() {
		return headers;
	}

	private String buildCarmaApiUrl(String path, Object... args) {
		return api.getBaseUri() + MessageFormat.format(path, args);
	}

	public Context getContext() {
		return context;
	}
}
