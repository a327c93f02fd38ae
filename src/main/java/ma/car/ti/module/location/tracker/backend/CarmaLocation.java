/*
 * Immutable snapshot of an Android fix, paired with a cache id and copied field by field at
 * construction, so later changes to the Location object never reach it. Equality and hashing rest
 * on the id alone, so two entries with one id but different coordinates count as the same in sets
 * and maps.
 */
package ma.car.ti.module.location.tracker.backend;

import android.location.Location;

/**
 * A cached fix: its cache id, where and how precisely it was taken, when (the fix's time) and when
 * the device recorded it.
 */
public class CarmaLocation {

	private final long id;
	private final double latitude;
	private final double longitude;
	private final float accuracy;
	private final long timestamp;
	private final long deviceTimestamp;

	public CarmaLocation(long id, Location location) {
		this.id = id;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.accuracy = location.getAccuracy();
		this.timestamp = location.getTime();
		// Wall-clock time of construction, kept apart from the fix's own time; the gap between
		// them shows how old the fix was when recorded.
		this.deviceTimestamp = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDeviceTimestamp() {
		return deviceTimestamp;
	}

	/**
	 * Two entries are the same when they have the same cache id.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CarmaLocation && ((CarmaLocation) obj).id == id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the way Long.hashCode does, so id 5 gives 5; using only
		// the id keeps it consistent with equals.
		return (int) (id ^ (id >>> 32));
	}

	public String toShortString() {
		return "(" + latitude + "," + longitude + ") \u00b1" + accuracy + "m at " + timestamp;
	}

	@Override
	public String toString() {
		return "CarmaLocation [id=" + id + ", " + toShortString() + ", deviceTimestamp=" + deviceTimestamp + "]";
	}
}
