/*
 * Immutable record of one manual monitor; its id shows up only in toString, while the time and
 * level have getters. The caller supplies the timestamp and nothing here reads a clock, so entries
 * are comparable by time only when every caller uses elapsed realtime.
 */
package ma.car.ti.module.location.tracker.vo;

import ma.car.ti.module.location.tracker.service.LocationRequestLevel;

/**
 * A manual location monitor: its id, when it was added (elapsed realtime) and its level.
 */
public class ManuallyTrackState {

    private final String id;
    private final long timestamp;
    private final LocationRequestLevel level;

    public ManuallyTrackState(String id, long timestamp, LocationRequestLevel level) {
        this.id = id;
        this.timestamp = timestamp;
        this.level = level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LocationRequestLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "ManuallyTrackState [id=" + id + ", timestamp=" + timestamp + ", level=" + level + "]";
    }
}
