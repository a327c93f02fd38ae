package ma.car.ti.module.location.tracker.service;

import com.google.android.gms.location.LocationRequest;

/**
 * <p>A <b>LocationRequestLevel</b> is defining several level of location information quality.</p>
 *
 */
public enum LocationRequestLevel {
	
	/**
	 * Arguments are id, interval, smallestDisplacement and priority. Ids run 0 to 4, the
	 * constants below.
	 */
	POWER_SAVER(0, 600, 100, LocationRequest.PRIORITY_NO_POWER), 
	LOW(1, 300, 50, LocationRequest.PRIORITY_HIGH_ACCURACY), 
	MEDIUM(2, 10, 25, LocationRequest.PRIORITY_HIGH_ACCURACY),
	HIGH(3, 7, 10, LocationRequest.PRIORITY_HIGH_ACCURACY), 
	BEST(4, 5, 10, LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	/**
	 * getById matches against these constants, which are the ids above, so the id that the level
	 * log and the zones file write reads back as the same level; getById(5) returns null.
	 */
	public static final int LOCATION_REQUEST_PRIORITY_POWER_SAVER = 0;
	public static final int LOCATION_REQUEST_PRIORITY_LOW = 1;
	public static final int LOCATION_REQUEST_PRIORITY_MEDIUM = 2;
	public static final int LOCATION_REQUEST_PRIORITY_HIGH = 3;
	public static final int LOCATION_REQUEST_PRIORITY_BEST = 4;
	
	private int id;
	private int interval;
	private int smallestDisplacement;
	private int priority;
	
	private LocationRequestLevel(int id, int interval, int smallestDisplacement, int priority) {
		this.id = id;
		this.interval = interval;
		this.smallestDisplacement = smallestDisplacement;
		this.priority = priority;
	}

	public int getId() {
		return id;
	}

	public int getInterval() {
		return interval;
	}

	public int getSmallestDisplacement() {
		return smallestDisplacement;
	}

	public int getPriority() {
		return priority;
	}
	
	/**
	 * Ids order the levels from POWER_SAVER up to BEST. A null argument is neither higher nor
	 * lower.
	 */
	public boolean isHigher(LocationRequestLevel requestLevel) {
		return requestLevel != null && this.getId() > requestLevel.getId();
	}
	
	public boolean isLower(LocationRequestLevel requestLevel) {
		return requestLevel != null && this.getId() < requestLevel.getId();
	}
	
	public static LocationRequestLevel getById(int id){
		if (id == LocationRequestLevel.LOCATION_REQUEST_PRIORITY_BEST){
			return LocationRequestLevel.BEST;
		}
		else if (id == LocationRequestLevel.LOCATION_REQUEST_PRIORITY_HIGH){
			return LocationRequestLevel.HIGH;
		}
		else if (id == LocationRequestLevel.LOCATION_REQUEST_PRIORITY_MEDIUM){
			return LocationRequestLevel.MEDIUM;
		}
		else if (id == LocationRequestLevel.LOCATION_REQUEST_PRIORITY_LOW){
			return LocationRequestLevel.LOW;
		}
		else if (id == LocationRequestLevel.LOCATION_REQUEST_PRIORITY_POWER_SAVER){
			return LocationRequestLevel.POWER_SAVER;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Each bound is the next lower level's interval. For example, 5 or 7 gives BEST, 8 gives HIGH,
	 * 300 gives MEDIUM, and 601 gives POWER_SAVER.
	 */
	public static LocationRequestLevel findByTime(float time) {
		if (time <= HIGH.getInterval()) return BEST;
		if (time <= MEDIUM.getInterval()) return HIGH;
		if (time <= LOW.getInterval()) return MEDIUM;
		if (time <= POWER_SAVER.getInterval()) return LOW;
		return POWER_SAVER;
	}
	
}
