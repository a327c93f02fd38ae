/*
 * Pairs a Geofence with a string id, an in-range or out-of-range State and a LocationRequestLevel,
 * as a mutable value object. A new state starts as NOT_IN_THE_RANGE unless a four-argument
 * constructor passes another state, which may also be null. equals and hashCode cover all four
 * fields. Changing any field of an instance used as a hash key or set member therefore moves its
 * hash bucket.
 */
package ma.car.ti.module.location.tracker.vo;

import ma.car.ti.module.location.tracker.service.LocationRequestLevel;

/**
 * Holds the state of a {@link Geofence} reference together with its location request level.
 */
public class OnsiteGeofenceState {

    private String id;
    private Geofence ref;
    /**
     * Only the no-argument constructor and the three-argument constructor keep this default. The
     * four-argument ones overwrite it with whatever is passed.
     */
    private State state = State.NOT_IN_THE_RANGE;
    private LocationRequestLevel level;

    public OnsiteGeofenceState() {
    }

    public OnsiteGeofenceState(String id, Geofence ref, State state, LocationRequestLevel level) {
        super();
        this.id = id;
        this.ref = ref;
        this.state = state;
        this.level = level;
    }

    public OnsiteGeofenceState(long id, Geofence ref, State state, LocationRequestLevel level) {
        // A numeric id is stored as its decimal text, so 42 becomes "42". The resulting state
        // equals one built with the string "42".
        this("" + id, ref, state, level);
    }

    public OnsiteGeofenceState(long id, Geofence ref, LocationRequestLevel level) {
        this(id, ref, State.NOT_IN_THE_RANGE, level);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Geofence getRef() {
        return ref;
    }

    public void setRef(Geofence ref) {
        this.ref = ref;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LocationRequestLevel getLevel() {
        return level;
    }

    /**
     * This setter is the one that changes the value getLevel returns.
     */
    public void setLocationRequestPriority(LocationRequestLevel level) {
        this.level = level;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields add 0, so two states with all fields null have equal hashes and are equal.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((level == null) ? 0 : level.hashCode());
        result = prime * result + ((ref == null) ? 0 : ref.hashCode());
        result = prime * result + ((state == null) ? 0 : state.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OnsiteGeofenceState other = (OnsiteGeofenceState) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        // level and state are enums, so comparing them by reference is enough here, and a null
        // equals only another null.
        if (level != other.level)
            return false;
        if (ref == null) {
            if (other.ref != null)
                return false;
        } else if (!ref.equals(other.ref))
            return false;
        if (state != other.state)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "OnSiteGeofenceState [id=" + id + ", ref=" + ref + ", state=" + state + ", level=" + level + "]";
    }

    public String toShortString() {
        // A null geofence prints as "[]" instead of its short form.
        return "OnSiteGeofenceState (" + id + ", " + state + ", " + level + ", " + (ref == null ? "[]" : ref
                .toShortString()) + ")";
    }

    public static enum State {
        IN_THE_RANGE, NOT_IN_THE_RANGE;
    }

}
