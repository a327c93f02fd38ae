// Stand-in for Google Play services (the 4.x location API): a small replacement on LocationManager.
package com.google.android.gms.location;

/**
 * What a client asks of location updates: a priority, how often and how far apart.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 3600000L;
	private long fastestInterval = 600000L;
	private long expirationTime = Long.MAX_VALUE;
	private float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Any value is kept here, while Play services throws IllegalArgumentException for a priority
	 * it does not define.
	 */
	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * A negative interval is kept here, while Play services rejects it with
	 * IllegalArgumentException.
	 */
	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		this.expirationTime = android.os.SystemClock.elapsedRealtime() + millis;
		return this;
	}

	public LocationRequest setExpirationTime(long millis) {
		this.expirationTime = millis;
		return this;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		this.smallestDisplacement = meters;
		return this;
	}

	public float getSmallestDisplacement() {
		return smallestDisplacement;
	}

	@Override
	public String toString() {
		return "LocationRequest[priority=" + priority + ", interval=" + interval + "ms, fastest=" + fastestInterval
				+ "ms, expirationTime=" + expirationTime + ", smallestDisplacement=" + smallestDisplacement + "m]";
	}
}
