/*
 * Contract for persisting one or many locations, either returning a result directly or reporting
 * persisted and transitive ids to a listener afterwards.
 */
package ma.car.ti.module.location.tracker.service;

import java.util.List;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;

public interface LocationPersistProvider {

	/**
	 * LocationCache implements this callback.
	 */
	public static interface OnLocationPersistedListener {
		
		void onLocationPersisted(long[] persistedIds, long[] transitiveIds);
		
	}
	
	public boolean persist(CarmaLocation location);
	
	public long[] persist(List<CarmaLocation> locations);
	
	public void persist(CarmaLocation location, OnLocationPersistedListener listener);

	public void persist(List<CarmaLocation> locations, OnLocationPersistedListener listener);
	
}
