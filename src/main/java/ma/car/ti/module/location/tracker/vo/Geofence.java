/*
 * Mutable value for a circular zone. newInstance builds it from a script's map, and
 * toGoogleGeofence turns it into a Play services geofence that watches both entry and exit and
 * never expires. Equality and hashing cover all four fields and compare coordinates and radius by
 * their bit patterns, so -0.0 and 0.0 differ while NaN equals NaN.
 */
package ma.car.ti.module.location.tracker.vo;

import java.util.Map;

/**
 * A monitored zone: a circle with a positive id, as a script hands it in.
 */
public class Geofence {

    private long id;
    private double latitude;
    private double longitude;
    private float radius;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Reads a script's zone map {id, latitude, longitude, radius}; numbers may come as numbers or
     * strings, and a missing value stays 0, which makes the zone ineligible.
     */
    public static Geofence newInstance(Map zone) {
        Geofence geofence = new Geofence();
        // The cast truncates toward zero, so an id of "12.9" becomes 12 and "-0.5" becomes 0.
        geofence.setId((long) toDouble(zone.get("id")));
        geofence.setLatitude(toDouble(zone.get("latitude")));
        geofence.setLongitude(toDouble(zone.get("longitude")));
        geofence.setRadius((float) toDouble(zone.get("radius")));
        return geofence;
    }

    private static double toDouble(Object value) {
        // Accepts any value whose toString parses as a double, such as 12 or "12"; null gives 0,
        // and text such as "abc" throws NumberFormatException.
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    /**
     * The request id is the id's decimal string, the key the transitions are looked up by.
     */
    public com.google.android.gms.location.Geofence toGoogleGeofence() {
        // The request id is built from the id alone, so two zones with the same id but different
        // circles get the same request id.
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id + "")
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                        | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    @Override
    public int hashCode() {
        // Combines the fields in a long by the usual multiply-by-31 scheme, then folds the high
        // and low halves into the int result.
        long bits = id;
        bits = 31 * bits + Double.doubleToLongBits(latitude);
        bits = 31 * bits + Double.doubleToLongBits(longitude);
        bits = 31 * bits + Float.floatToIntBits(radius);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Geofence))
            return false;
        Geofence other = (Geofence) obj;
        // Must compare exactly the fields that hashCode mixes, so that equal zones always hash
        // alike.
        return id == other.id
                && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
                && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude)
                && Float.floatToIntBits(radius) == Float.floatToIntBits(other.radius);
    }

    @Override
    public String toString() {
        return "Geofence [id=" + id + ", latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius + "]";
    }

    public String toShortString() {
        return "[" + id + ", " + latitude + ", " + longitude + ", " + radius + "]";
    }
}
