// Stand-in for Google Play services (the 4.x location API): a small replacement on LocationManager.
package com.google.android.gms.location;

/**
 * A circle whose entering and leaving the client reports.
 */
public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	public static final class Builder {
		private String requestId;
		private double latitude, longitude;
		private float radius;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/**
		 * The duration is dropped here, so fences never expire, unlike Play services, which
		 * removes a fence once its duration lapses.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Unset fields still build here; the Play services builder throws IllegalArgumentException
		 * instead.
		 */
		public Geofence build() {
			return new Circle(requestId, latitude, longitude, radius, transitionTypes);
		}
	}

	/**
	 * The circle the builder makes; the client checks fixes against it.
	 */
	public static final class Circle implements Geofence {
		final String requestId;
		final double latitude, longitude;
		final float radius;
		final int transitionTypes;

		Circle(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
			this.requestId = requestId;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.transitionTypes = transitionTypes;
		}

		@Override
		public String getRequestId() {
			return requestId;
		}

		@Override
		public String toString() {
			return "Geofence[" + requestId + ": " + latitude + "," + longitude + " r=" + radius + "]";
		}
	}
}
