package ma.car.ti.module.location.tracker.service;

import android.location.Location;

import java.util.Collection;

import ma.car.ti.module.location.tracker.vo.Geofence;
import ma.car.ti.module.location.tracker.vo.OnsiteGeofenceState;

public class GeofencingLocationConfigStrategy {

	private static final int DEFAULT_MINIMUM_SPEED = 1;

	public GeofencingLocationConfigStrategy() {
	}

	/**
	 * The result is never lower than lastLevel; this method can only keep the level or raise it.
	 */
	public LocationRequestLevel calculate(Location currentLocation, Geofence geofence, LocationRequestLevel lastLevel) {
		float distance[] = new float[1];
        Location.distanceBetween(
				currentLocation.getLatitude(), currentLocation.getLongitude(),
				geofence.getLatitude(), geofence.getLongitude(),
				distance);

		LocationRequestLevel newLevel;

		if (distance[0] < geofence.getRadius()) {
			// If the distance is smaller than the geofence radius, means that has already entered the geofence, need to use BEST level.
			newLevel = LocationRequestLevel.BEST.isHigher(lastLevel) ? LocationRequestLevel.BEST : lastLevel;
		} else {
			// If the distance is larger than the geofence radius, means that it didn't entered the geofence. Therefore should use a rough estimate algorithm.
			// In this case we want to make sure that there will be one location update between now and entered the geofence.
			float expectedTime = (distance[0] - geofence.getRadius()) / Math.max(currentLocation.getSpeed(), DEFAULT_MINIMUM_SPEED);
			// Speed is floored at 1 m/s so a stationary device does not divide by zero. For
			// example, 500 m from the centre of a 100 m radius at 0 m/s gives (500 - 100) / 1 =
			// 400 s.
			LocationRequestLevel estimateLevel = LocationRequestLevel.findByTime(expectedTime);
			newLevel = estimateLevel.isHigher(lastLevel) ? estimateLevel : lastLevel;
		}

		return newLevel;
	}

	/**
	 * Starts at POWER_SAVER, so an empty collection yields POWER_SAVER. Otherwise the result is
	 * the highest level calculated across all geofences.
	 */
	public LocationRequestLevel calculate(Location currentLocation, Collection<OnsiteGeofenceState> geofenceStates) {
		LocationRequestLevel highestLevel = LocationRequestLevel.POWER_SAVER;
		for (OnsiteGeofenceState state : geofenceStates) {
			LocationRequestLevel calculatedLevel = calculate(currentLocation, state.getRef(), state.getLevel());
			if (calculatedLevel.isHigher(highestLevel)) {
				highestLevel = calculatedLevel;
			}
		}
		return highestLevel;
	}

}
