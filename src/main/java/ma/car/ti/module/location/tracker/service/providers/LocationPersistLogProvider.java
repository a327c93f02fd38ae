/*
 * Persists by writing locations to the log, so every location counts as persisted and no failure
 * is ever reported; the listener overloads call the synchronous ones and pass their result on.
 */
package ma.car.ti.module.location.tracker.service.providers;

import java.util.List;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;
import ma.car.ti.module.location.tracker.service.LocationPersistProvider;

import org.appcelerator.kroll.common.Log;

public class LocationPersistLogProvider implements LocationPersistProvider {

    private static final String TAG = "ConsolePersistProvider";

    @Override
    public long[] persist(List<CarmaLocation> locations) {
        Log.i(TAG, "Persist locations into console : " + locations + ".");
        // Ids come back in list order, one per location. The array is returned whole, with nothing
        // failed.
        long[] rc = new long[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            rc[i] = locations.get(i).getId();
        }
        return rc;
    }

    @Override
    public void persist(List<CarmaLocation> locations, OnLocationPersistedListener listener) {
        long[] rc = persist(locations);
        if (listener != null) {
            listener.onLocationPersisted(rc, null);
        }
    }

    @Override
    public boolean persist(CarmaLocation location) {
        Log.i(TAG, "Persist single location into console : " + location + ".");
        return true;
    }

    @Override
    public void persist(CarmaLocation location, OnLocationPersistedListener listener) {
        // persist(location) always returns true, so the listener always gets a one-element array
        // with this location's id when it is not null.
        if (persist(location) && listener != null) {
            listener.onLocationPersisted(new long[]{location.getId()}, null);
        }
    }

}
