/*
 * Keeps the set of things currently asking for location updates (manual trackers by id and
 * geofence states by geofence id) and turns them into one LocationRequestLevel, telling registered
 * listeners whenever that level changes. Each add, remove, clear or transition update ends in
 * notifyUpdates, which picks the highest level that any in-range geofence or unexpired manual
 * tracker asks for. Application state changes and updateLocation call changeLevel directly, so
 * their level holds only until the next notifyUpdates recomputes it. createLocationRequest turns
 * the current level into a Play Services LocationRequest, and geofence states can be saved and
 * restored through a GeofencePersistHelper.
 */
package ma.car.ti.module.location.tracker;

import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ma.car.ti.module.location.tracker.service.GeofencePersistHelper;
import ma.car.ti.module.location.tracker.service.GeofencingLocationConfigStrategy;
import ma.car.ti.module.location.tracker.service.LocationRequestLevel;
import ma.car.ti.module.location.tracker.vo.Geofence;
import ma.car.ti.module.location.tracker.vo.ManuallyTrackState;
import ma.car.ti.module.location.tracker.vo.OnsiteGeofenceState;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.ApplicationState;

public class LocationTrackerImpInternalStates implements ApplicationState.StateListener {

	public static interface OnLocationPriorityChangedListener {
		void onLocationPriorityChanged();
	}

	private static final String TAG = "LTIIS";
	/**
	 * Two hours in milliseconds (7,200,000). Manual trackers older than this are ignored, and it
	 * is also the expiration set on every LocationRequest.
	 */
	private static final int MAXIMUM_EXPIRE_DURATION = 2 * 60 * 60 * 1000;

	/**
	 * Holds a copy of the Location passed to updateLocation, so later changes the caller makes to
	 * that object do not reach it.
	 */
	private Location lastLocation;

	/**
	 * Manually Tracker States Map<String Id, ManuallyTrackerState>
	 */
	private ConcurrentHashMap<String, ManuallyTrackState> manualTrackerStates;

	/**
	 * Onsite Geofence States Map<Geofence Id, OnsiteGeofenceState>
	 */
	private ConcurrentHashMap<String, OnsiteGeofenceState> geofenceTrackerStates;

	/**
	 * Starts at POWER_SAVER; because changeLevel only notifies on a real change, nothing fires
	 * until some input asks for a different level.
	 */
	private LocationRequestLevel level = LocationRequestLevel.POWER_SAVER;

	/**
	 * Timestamp when Location Request Priority level is changed recently
	 */
	private long levelChangeTimestamp;

	/**
	 * A plain ArrayList walked by a for-each loop in changeLevel, so a listener must not add or
	 * remove listeners from inside onLocationPriorityChanged or the loop throws
	 * ConcurrentModificationException.
	 */
	private List<OnLocationPriorityChangedListener> listeners;
	
	private GeofencingLocationConfigStrategy geofencingLocationConfigStrategy;

	public LocationTrackerImpInternalStates() {
		// elapsedRealtime counts from boot and includes sleep, so timestamps taken from it are not
		// changed when the wall clock is adjusted.
		levelChangeTimestamp = SystemClock.elapsedRealtime();

		manualTrackerStates = new ConcurrentHashMap<String, ManuallyTrackState>();
		geofenceTrackerStates = new ConcurrentHashMap<String, OnsiteGeofenceState>();
		listeners = new ArrayList<OnLocationPriorityChangedListener>();

		geofencingLocationConfigStrategy = new GeofencingLocationConfigStrategy();
	}

	@Override
	public void onStateChanged(ApplicationState.State newState, ApplicationState.State oldState) {
		// For INACTIVE, ACTIVE and BACKGROUND the level is only raised to LOW, never lowered;
		// SUSPENDED always drops it to POWER_SAVER, whatever trackers exist.
		switch (newState) {
		case INACTIVE:
		case ACTIVE:
		case BACKGROUND:
			if (LocationRequestLevel.LOW.isHigher(getLevel())) {
				changeLevel(LocationRequestLevel.LOW);
			}
			break;
		case SUSPENDED:
			changeLevel(LocationRequestLevel.POWER_SAVER);
			break;
		default:
			break;
		}
	}

	/**
	 * Manual Tracker
	 */
	public void addManualTracker(String trackId, LocationRequestLevel level) {
		// A duplicate id is ignored, so re-adding an existing tracker keeps its first timestamp
		// and level and does not extend its two-hour lifetime.
		if (!manualTrackerStates.containsKey(trackId)) {
			manualTrackerStates.put(trackId, new ManuallyTrackState(trackId, SystemClock.elapsedRealtime(), level));
			notifyUpdates();
		}
	}

	public void removeManualTracker(String trackId) {
		// Listeners are notified only when something was actually removed.
		if (manualTrackerStates.containsKey(trackId)) {
			manualTrackerStates.remove(trackId);
			notifyUpdates();
		}
	}

	public void clearManualTrackers() {
		manualTrackerStates.clear();
		notifyUpdates();
	}
	
	
	/**
	 * Notifies once after the whole batch rather than once per geofence; an empty collection still
	 * triggers a recompute.
	 */
	public void addGeofences(Collection<Geofence> geofences, LocationRequestLevel level){
		for(Geofence geofence: geofences){
			addGeofence(geofence, level);
		}
		this.notifyUpdates();
	}
	
	private void addGeofence(Geofence geofence,  LocationRequestLevel level){
        // The map is keyed by the id's string form, because the removal and transition lookups
        // take String ids.
        String geofenceId = geofence.getId()+"";
        OnsiteGeofenceState geoFenceState = geofenceTrackerStates.get(geofenceId);
        // An already known geofence keeps its state object, which is updated in place with the new
        // reference and priority rather than replaced.
        if(null == geoFenceState){	
            geofenceTrackerStates.put(geofenceId, new OnsiteGeofenceState(geofence.getId(), geofence, level));
        }
        else{
            geoFenceState.setRef(geofence);
            geoFenceState.setLocationRequestPriority(level);
        }
	}

	public void removeGeofences(String... geofenceIds) {
		// Ids that are not present are simply skipped by remove; any non-null array, even an empty
		// one, leads to a recompute.
		if(null!= geofenceIds){
			for(String geofenceId: geofenceIds){
				geofenceTrackerStates.remove(geofenceId);
			}
			this.notifyUpdates();
		}
	}

	public void clearGeofences() {
		geofenceTrackerStates.clear();
		notifyUpdates();
	}

	public void clear() {
		geofenceTrackerStates.clear();
		manualTrackerStates.clear();
		// With both maps empty every counter in notifyUpdates stays zero, so the level ends up
		// POWER_SAVER.
		notifyUpdates();
	}

	public void updateGeofenceOnsiteState(com.google.android.gms.location.Geofence geofence, int transitionType) {
        // The geofence must already be registered here; an unknown request id gives a null ogs and
        // setState throws NullPointerException.
        OnsiteGeofenceState ogs = geofenceTrackerStates.get(geofence.getRequestId());
        // Only an EXIT transition marks the geofence as out of range; any other transition type,
        // such as ENTER or DWELL, counts as inside.
        ogs.setState(transitionType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
                ? OnsiteGeofenceState.State.NOT_IN_THE_RANGE
                : OnsiteGeofenceState.State.IN_THE_RANGE);
        this.notifyUpdates();
	}
	
	/**
	 * Same mapping as the single-geofence version, with the same rule that every id must be known,
	 * but only one recompute at the end.
	 */
	public void updateGeofenceOnsiteStates(List<com.google.android.gms.location.Geofence> geofences, int transitionType) {
		for(com.google.android.gms.location.Geofence geofence: geofences){
            OnsiteGeofenceState ogs = geofenceTrackerStates.get(geofence.getRequestId());
            ogs.setState(transitionType == com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT
                    ? OnsiteGeofenceState.State.NOT_IN_THE_RANGE
                    : OnsiteGeofenceState.State.IN_THE_RANGE);
		}
		this.notifyUpdates();
	}

	public void updateLocation(Location l) {
		this.lastLocation = new Location(l);
		
		//verify Geofences
		verifyGeofences(l);
		
		//calculate Location Request Level by Geofences
		LocationRequestLevel gcLevel = geofencingLocationConfigStrategy.calculate(l, this.geofenceTrackerStates.values());

		//TODO: merge manually tracker levels with Geofence level
		this.changeLevel(gcLevel);
	}
	
	private void verifyGeofences(Location l){
	}

	public void notifyUpdates() {
		int l3Counter = 0;
		int l2Counter = 0;
		int l1Counter = 0;

		int l1MaxTimestamp = 0, l2MaxTimestamp = 0, l3MaxTimestamp = 0;

		for (OnsiteGeofenceState ogstate : geofenceTrackerStates.values()) {
			// Only geofences currently in range count, and only at BEST, HIGH or MEDIUM; other
			// levels fall through to default and add nothing.
			if (ogstate.getState() == OnsiteGeofenceState.State.IN_THE_RANGE) {
				switch (ogstate.getLevel()) {
				case BEST:
					l3Counter++;
					l3MaxTimestamp = MAXIMUM_EXPIRE_DURATION;
					break;
				case HIGH:
					l2Counter++;
					l2MaxTimestamp = MAXIMUM_EXPIRE_DURATION;
					break;
				case MEDIUM:
					l1Counter++;
					l1MaxTimestamp = MAXIMUM_EXPIRE_DURATION;
					break;
				default:
					break;
				}
			}
		}

		for (ManuallyTrackState mtstate : manualTrackerStates.values()) {
			// Age of the tracker in milliseconds since it was added. A tracker added three hours
			// ago has a lag of 10,800,000, which exceeds 7,200,000, so it is skipped, though it
			// stays in the map.
			int timeLag = (int) (SystemClock.elapsedRealtime() - mtstate.getTimestamp());
			if (timeLag > MAXIMUM_EXPIRE_DURATION) {
				continue;
			} else {
				switch (mtstate.getLevel()) {
				case BEST:
					l3Counter++;
					l3MaxTimestamp = Math.max(l3MaxTimestamp, timeLag);
					break;
				case HIGH:
					l2Counter++;
					l2MaxTimestamp = Math.max(l2MaxTimestamp, timeLag);
					break;
				case MEDIUM:
					l1Counter++;
					l1MaxTimestamp = Math.max(l1MaxTimestamp, timeLag);
					break;
				default:
					break;
				}
			}
		}
		Log.v(TAG, "Notify Updates : "+l3Counter+","+l2Counter+","+l1Counter);
		// The highest non-empty level wins. For example, one HIGH geofence in range plus one
		// MEDIUM manual tracker gives l2Counter 1 and l1Counter 1, which selects HIGH.
		if (l3Counter > 0) {
			changeLevel(LocationRequestLevel.BEST);
		} else if (l2Counter > 0) {
			changeLevel(LocationRequestLevel.HIGH);
		} else if (l1Counter > 0) {
			changeLevel(LocationRequestLevel.MEDIUM);
		} else {
			changeLevel(LocationRequestLevel.POWER_SAVER);
		}
	}

	public LocationRequest createLocationRequest() {
		LocationRequest request = LocationRequest.create();
		request.setPriority(getLevel().getPriority());
		// The level's interval is multiplied by 1000 because these setters take milliseconds, so
		// 30 becomes 30,000 ms. The fastest interval is the same value, so updates are not
		// delivered faster than the level asks.
		request.setInterval(getLevel().getInterval() * 1000);
		request.setFastestInterval(getLevel().getInterval() * 1000);
		request.setSmallestDisplacement(getLevel().getSmallestDisplacement());
		// The request expires two hours after it is created.
		request.setExpirationDuration(MAXIMUM_EXPIRE_DURATION);
		return request;
	}

	/**
	 * @return the listeners
	 */
	public List<OnLocationPriorityChangedListener> getListeners() {
		// Returns the live list, not a copy, so changes made through it affect who gets notified.
		return listeners;
	}

	public void addListener(OnLocationPriorityChangedListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(OnLocationPriorityChangedListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Changes the level and notifies the listeners if it differs from the current one.
	 */
	private void changeLevel(LocationRequestLevel level) {
		if (this.getLevel() != level) {
			Log.v(TAG, "Change tracking level -> " + level);
			// The new level is stored before listeners run, so a listener that calls getLevel or
			// createLocationRequest sees the new value.
			setLevel(level);
			this.levelChangeTimestamp = SystemClock.elapsedRealtime();

			for (OnLocationPriorityChangedListener listener : listeners) {
				listener.onLocationPriorityChanged();
			}
		}
	}

	public void persistToDisk(GeofencePersistHelper helper) {
		// Only geofence states are written; manual trackers are kept in memory alone.
		helper.persist(geofenceTrackerStates.values());
	}

	public List<Geofence> recoverFromDisk(GeofencePersistHelper helper) {
		List<OnsiteGeofenceState> geofenceMonitors = helper.read();
		boolean isChanged = false;
		for (OnsiteGeofenceState monitor : geofenceMonitors) {
			// Entries already in memory take precedence, and a stored state is added only when its
			// id is absent; a recompute runs only if at least one was added.
			if (!this.geofenceTrackerStates.containsKey(monitor.getId())) {
				this.geofenceTrackerStates.put(monitor.getId(), monitor);
				isChanged = true;
			}
		}
		if(isChanged){
			this.notifyUpdates();
		}
		List<Geofence> geofences = new ArrayList<Geofence>();
		// The returned list holds the geofence of every state read from storage, including those
		// skipped above because their id was already present.
		for(OnsiteGeofenceState m: geofenceMonitors){
			geofences.add(m.getRef());
		}
		return geofences;
	}

	public LocationRequestLevel getLevel() {
		return level;
	}

	private void setLevel(LocationRequestLevel level) {
		this.level = level;
	}

}
