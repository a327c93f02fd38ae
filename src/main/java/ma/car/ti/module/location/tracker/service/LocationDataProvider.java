/*
 * Lookup contract for stored locations: fetch all of them, or only those within a time range.
 */
package ma.car.ti.module.location.tracker.service;

import java.util.List;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;

public interface LocationDataProvider {
	
	public List<CarmaLocation> getAll();
	
	public List<CarmaLocation> findByPeriod(long since, long to);

}
