/*
 * Sends batches of locations to the backend through a CarmaApiEntryPoint and reports each outcome
 * to an OnLocationPersistedListener as two id arrays: persisted ids first, failed ids second. Only
 * the listener overloads do work, and the single-location one wraps its argument in a list and
 * goes through the batch path. The synchronous overloads throw NotImplementedException.
 * setEntryPoint must be called before any persist call, because the first step dereferences the
 * entry point.
 */
package ma.car.ti.module.location.tracker.service.providers;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.List;

import ma.car.ti.module.location.tracker.backend.CarmaApiEntryPoint;
import ma.car.ti.module.location.tracker.backend.CarmaLocation;
import ma.car.ti.module.location.tracker.exception.NotImplementedException;
import ma.car.ti.module.location.tracker.service.LocationPersistProvider;

import org.appcelerator.kroll.common.Log;
import org.json.JSONException;
import org.json.JSONObject;

public class CarmaBackendLocationPersistProvider implements LocationPersistProvider {

    protected static final String TAG = "BackendPersistProvider";

    /**
     * Null until setEntryPoint is called; persisting before then throws NullPointerException at
     * the readiness check.
     */
    private CarmaApiEntryPoint entryPoint;

    @Override
    public long[] persist(List<CarmaLocation> locations) {
        throw new NotImplementedException();
    }

    @Override
    public void persist(List<CarmaLocation> locations,
                        final OnLocationPersistedListener listener) {
        // if the backend service is not ready, skip this round
        if (!getEntryPoint().isBackendReady()) {
            Log.i(TAG, "Waiting for backend service is ready, ignore this round persist operation.");
            // Every location is handed back as failed, so a later round sends it.
            if (listener != null) {
                listener.onLocationPersisted(null, getLocationIds(locations));
            }
            return;
        }
        // The readiness check runs before this one, so an empty list sent while the backend is not
        // ready reports a zero-length failed array, not (null, null).
        if (locations.isEmpty()) {
            Log.i(TAG, "Empty location list, ignore persisting to Carma backend service.");
            if (listener != null) {
                // No request is sent for an empty batch, and both arrays are null.
                listener.onLocationPersisted(null, null);
            }
            return;
        }

        try {
            // Both callbacks capture the same list, so every answer reports all of the batch's ids
            // together. No location is reported on its own.
            Response.Listener<JSONObject> onResponseListener = createResponseListener(locations, listener);
            Response.ErrorListener onErrorResponseListener = createErrorResponseListener(locations, listener);

            Log.v(TAG, "Batching locations(" + locations.size() + ") to backend API...");
            getEntryPoint().batchLocations(locations, onResponseListener, onErrorResponseListener);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onLocationPersisted(null, getLocationIds(locations));
            }
        }
    }

    @Override
    public boolean persist(CarmaLocation location) {
        throw new NotImplementedException();
    }

    @Override
    public void persist(CarmaLocation location, final OnLocationPersistedListener listener) {
        // wrap the single location in a list and reuse the batch
        // 'persist(List<CarmaLocation>, OnLocationPersistedListener)' method.
        persist(Arrays.asList(location), listener);
    }

    public CarmaApiEntryPoint getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(CarmaApiEntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }

    /**
     * The response body is only logged and never checked, so any answer that reaches this listener
     * marks every id in the batch as persisted.
     */
    private Response.Listener<JSONObject> createResponseListener(final List<CarmaLocation> locations, final OnLocationPersistedListener listener) {
        Response.Listener<JSONObject> onResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.v(TAG, "On API response : " + jsonObject);
                if (listener != null) {
                    listener.onLocationPersisted(getLocationIds(locations), null);
                }
            }
        };
        return onResponseListener;

    }

    /**
     * Anything but a 200 counts as failure. This includes a null error and an error without
     * networkResponse, such as when no HTTP response arrived.
     */
    private Response.ErrorListener createErrorResponseListener(final List<CarmaLocation> locations, final OnLocationPersistedListener listener) {
        Response.ErrorListener onErrorResponseListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // a 200 status code is still treated as a successful persist
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 200) {
                        Log.v(TAG, "On API response.");
                        listener.onLocationPersisted(getLocationIds(locations), null);
                    }
                    // if status code is not 200, mark all locations error
                    else {
                        Log.e(TAG, "On API error response : " + error);
                        listener.onLocationPersisted(null, getLocationIds(locations));
                    }
                }
            }

        };
        return onErrorResponseListener;

    }

    /**
     * Ids keep the list's order, so locations with ids 4, 7 and 9 give {4, 7, 9}. An empty list
     * gives a zero-length array.
     */
    private long[] getLocationIds(List<CarmaLocation> locations) {
        long[] rc = new long[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            rc[i] = locations.get(i).getId();
        }
        return rc;
    }
}
