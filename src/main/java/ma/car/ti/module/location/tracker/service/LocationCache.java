/*
 * An in-process, single-instance queue of collected locations waiting to be persisted. add gives
 * each location an increasing sequence id and appends it to the pending list. getAll and
 * findByPeriod hand pending locations out and move them into a locked list. onLocationPersisted,
 * the persist callback, drops confirmed ids from that list and returns transitive ids to the
 * pending list so they are fetched again. One lock serializes the fetches and the callback.
 */
package ma.car.ti.module.location.tracker.service;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;

import org.appcelerator.kroll.common.Log;

public class LocationCache implements LocationDataProvider, LocationPersistProvider.OnLocationPersistedListener {

	private final static String TAG = "LocationCache";

	/**
	 * Starts at 0 and is incremented before use, so the first id is 1; ids only grow for the life
	 * of the process.
	 */
	private AtomicLong sequenceId = new AtomicLong(0);

	private Lock lock = new ReentrantLock();

	/**
	 * Pending locations. This is a copy-on-write list so add can append from any thread without
	 * taking the lock.
	 */
	private CopyOnWriteArrayList<CarmaLocation> cache = new CopyOnWriteArrayList<CarmaLocation>();

	/**
	 * Locations already handed out but not yet confirmed; this plain list is only touched while
	 * the lock is held.
	 */
	private List<CarmaLocation> lockedCache = new ArrayList<CarmaLocation>();

	private LocationCache() {

	}

	public static LocationCache getInstance() {
		return Holder.INSTANCE;
	}

	public void add(Location location) {
		if (location != null) {
			long id = sequenceId.incrementAndGet();
			CarmaLocation loc = new CarmaLocation(id, location);
			cache.add(loc);

			Log.i(TAG, loc.toShortString() + " cached at " + id);
		}
	}

	@Override
	public List<CarmaLocation> getAll() {
		// Takes a snapshot of the pending list, removes those entries and records them as locked.
		// The contains check keeps a location from appearing twice in the locked list.
		lock.lock();
		try {
			List<CarmaLocation> locations = new ArrayList<CarmaLocation>();
			locations.addAll(cache);

			cache.removeAll(locations);

			for (CarmaLocation loc : locations) {
				if (!lockedCache.contains(loc)) {
					lockedCache.add(loc);
				}
			}

			return locations;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<CarmaLocation> findByPeriod(long since, long to) {
		Log.v(TAG, "Looking for locations from " + since + " to " + to + " ...");
		lock.lock();
		try {
			List<CarmaLocation> target = new ArrayList<CarmaLocation>();
			
			// A negative since removes the lower bound, and both ends are inclusive, e.g. since -1
			// and to 5000 match every timestamp up to and including 5000.
			long start = (since < 0 ? Long.MIN_VALUE : since);

			for (CarmaLocation location : cache) {
				if (location.getTimestamp() >= start && location.getTimestamp() <= to) {
					target.add(location);
				}
			}

			for (CarmaLocation location : target) {
				cache.remove(location);
			}

			for (CarmaLocation location : target) {
				if (!lockedCache.contains(location)) {
					lockedCache.add(location);				}
			}
			
			Log.v(TAG, "Find By Peroid: cache("+cache.size()+"), locked("+lockedCache.size()+"), fetched("+target.size()+").");

			return target;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onLocationPersisted(long[] persisted, long[] transitiveIds) {
		Log.i(TAG, "On location persisted - persist(" + persisted + "), transitive(" + transitiveIds + ") ...");
		lock.lock();
		try {
			// Null arrays are skipped, and ids that are no longer in the locked list are ignored.
			if (persisted != null) {
				for (long persistId : persisted) {
					removeLockedCacheById(persistId);
				}
			}

			if (transitiveIds != null) {
				for (long transitiveId : transitiveIds) {
					// Transitive locations go to the end of the pending list, so the next getAll
					// or findByPeriod hands them out again.
					CarmaLocation remove = removeLockedCacheById(transitiveId);
					if (remove != null) {
						cache.add(remove);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the removed location, or null when the id is not locked.
	 */
	private CarmaLocation removeLockedCacheById(long id) {
		int itemIndex = findLockedCacheItemById(id);
		return (itemIndex != -1 ? lockedCache.remove(itemIndex) : null);
	}

	private int findLockedCacheItemById(long id) {
		for (int i = 0; i < lockedCache.size(); i++) {
			CarmaLocation location = lockedCache.get(i);
			if (location.getId() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This class is loaded on the first getInstance call, so the single instance is created lazily
	 * under the JVM's class initialization guarantee.
	 */
	private static class Holder {
		public static final LocationCache INSTANCE = new LocationCache();
	}

}
