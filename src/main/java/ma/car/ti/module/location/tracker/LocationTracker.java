/*
 * Declares the tracker contract the JavaScript module drives: a lifecycle state with change
 * listeners, manual trackers added and removed by string id, and sets of automatic geofence zones,
 * each added with a LocationRequestLevel.
 */
package ma.car.ti.module.location.tracker;

import java.util.List;

import ma.car.ti.module.location.tracker.service.LocationRequestLevel;
import ma.car.ti.module.location.tracker.vo.Geofence;

/**
 * Definition of the location tracker interface
 *
 */
public interface LocationTracker {

    /**
     * The module treats STARTED as ready, STOPPED as unavailable, and any other state as a reason
     * to wait for the next change.
     */
    public static enum ServiceState {
        STARTING,
        STARTED,
        STOPPED
    }

    public static interface OnStateChangedListener {
        /**
         * Receives both the new and the previous state; the module's listener ignores previous and
         * options.
         */
        void onStateChanged(ServiceState current, ServiceState previous, Object options);
    }

    // =================================================================================================================
    //
    //          Location tracker service lifecycle
    //
    // =================================================================================================================

    void addOnStateChangedListener(OnStateChangedListener listener);

    void removeOnStateChangedListener(OnStateChangedListener listener);

    List<OnStateChangedListener> getOnStateChangedListener();

    // =================================================================================================================
    //
    //          Location based trackers
    //
    // =================================================================================================================

    void addManualTracker(String monitorId, LocationRequestLevel requestLevel);

    /**
     * Ids are the caller's monitoringId string or a generated "__monitor_N".
     */
    void removeManualTracker(String monitorId);

    void clearManualTrackers();

    // =================================================================================================================
    //
    //          Automatic location tracker
    //
    // =================================================================================================================

    void addAutomaticMonitorZones(List<Geofence> monitorZones, LocationRequestLevel requestLevel);

    void removeAutomaticMonitorZones(List<Geofence> monitorZones);

    /**
     * Called by the module's stopMonitoringAllZones with no arguments.
     */
    void clearAllAutomaticMonitorZones();
}
