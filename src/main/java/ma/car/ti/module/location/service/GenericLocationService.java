/*
 * Keeps a copy-on-write list of location callbacks shared by the concrete services, which notify
 * every entry on each location change; subclasses get a hook after a callback is removed.
 */
package ma.car.ti.module.location.service;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class GenericLocationService implements LocationService {

	/**
	 * Copy-on-write so listeners can iterate it on a location thread while callbacks are added or
	 * removed elsewhere.
	 */
	protected List<Callback<Location>> registeredCallbacks;

	public GenericLocationService() {
		registeredCallbacks = new CopyOnWriteArrayList<Callback<Location>>();
	}

	@Override
	public void addLocationCallback(Callback<Location> callback) {
		// Null and already-present callbacks are ignored, so registering one twice still yields a
		// single notification per fix.
		if (null != callback && !registeredCallbacks.contains(callback)) {
			registeredCallbacks.add(callback);
		}
	}

	@Override
	public void removeLocationCallback(Callback<Location> callback) {
		if (null != callback) {
			registeredCallbacks.remove(callback);
			onLocationCallbackRemoved(callback);
		}
	}

	@Override
	public List<Callback<Location>> getLocationCallbacks() {

		List<Callback<Location>> callbacks = null;

		if (registeredCallbacks.isEmpty()) {
			callbacks = Collections.<Callback<Location>> emptyList();
		} else {
			callbacks = new ArrayList<LocationService.Callback<Location>>(
					registeredCallbacks);
		}

		return callbacks;
	}

	protected abstract void onLocationCallbackRemoved(
			Callback<Location> callback);

}
