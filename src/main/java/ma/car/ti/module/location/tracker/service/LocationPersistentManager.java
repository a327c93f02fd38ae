/*
 * Pulls location records from a LocationDataProvider and passes them, together with the registered
 * listener, to a LocationPersistProvider, either on demand or from one repeating background job.
 * Set both providers before any flush runs, because the flush methods call them directly. Each
 * periodic run flushes everything up to the current time. workThreadFuture is the shared state
 * that starting, stopping and the running check all read.
 */
package ma.car.ti.module.location.tracker.service;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import ma.car.ti.module.location.tracker.backend.CarmaLocation;

import org.appcelerator.kroll.common.Log;

public class LocationPersistentManager {
	
	private static final String TAG = "LocationPersistManager";
	
	private ScheduledExecutorService scheduledExecutorService;
	private LocationDataProvider locationDataProvider;
	private LocationPersistProvider locationPersistProvider;
	private LocationPersistProvider.OnLocationPersistedListener onLocationPersistedListener;
	/**
	 * Null until the first start; holds the live job so a second start does not schedule a
	 * duplicate.
	 */
	private ScheduledFuture<?> workThreadFuture;
	/**
	 * Each scheduled run flushes with the current time as the end of the window.
	 */
	private Runnable workRunner = new Runnable() {
		@Override
		public void run(){
			flush(System.currentTimeMillis());		
		}
	};
	
	{
		// Daemon threads so the flush job never keeps the process alive.
		scheduledExecutorService = new ScheduledThreadPoolExecutor(0, new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable runnable) {
				Thread t = new Thread(runnable);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public LocationDataProvider getLocationDataProvider() {
		return locationDataProvider;
	}

	public void setLocationDataProvider(LocationDataProvider locationDataProvider) {
		this.locationDataProvider = locationDataProvider;
	}

	public LocationPersistProvider getLocationPersistProvider() {
		return locationPersistProvider;
	}

	public void setLocationPersistProvider(
			LocationPersistProvider locationPersistProvider) {
		this.locationPersistProvider = locationPersistProvider;
	}

	public LocationPersistProvider.OnLocationPersistedListener getOnLocationPersistedListener() {
		return onLocationPersistedListener;
	}

	public void setOnLocationPersistedListener(
			LocationPersistProvider.OnLocationPersistedListener onLocationPersistedListener) {
		this.onLocationPersistedListener = onLocationPersistedListener;
	}
	
	public void flush() {
		List<CarmaLocation> locations = locationDataProvider.getAll();
		locationPersistProvider.persist(locations, onLocationPersistedListener);
	}
	
	public void flush(long startTimestamp, long endTimestamp) {
		List<CarmaLocation> locations = locationDataProvider.findByPeriod(startTimestamp, endTimestamp);
		locationPersistProvider.persist(locations, onLocationPersistedListener);
	}
	
	public void flush(long endTimestamp) {
		// Passes -1 as the start, which is below any non-negative epoch-millisecond timestamp; how
		// that bound is applied is up to findByPeriod.
		flush(-1L, endTimestamp);
	}
	
	public ScheduledFuture<?> startPeriodicFlushJob(long interval){
		// While a job is live the existing future is returned and the new interval is ignored, so
		// repeated calls never stack jobs.
		if (workThreadFuture != null && !workThreadFuture.isDone() && !workThreadFuture.isCancelled()) {
			return workThreadFuture;
		}
		// With a fixed delay, the next run starts interval ms after the previous one finishes, so
		// slow persists never overlap; the first run waits one interval too.
		workThreadFuture = scheduledExecutorService.scheduleWithFixedDelay(workRunner, interval, interval, TimeUnit.MILLISECONDS);
		// Conversion truncates: 60000 logs "60s", while 1500 logs "1s".
		Log.i(TAG, "Periodic flush job has been scheduled every " + TimeUnit.SECONDS.convert(interval, TimeUnit.MILLISECONDS) + "s.");
		return workThreadFuture;
	}
	
	public boolean stopPeriodicFlushJob() {
		Log.i(TAG, "Stopping periodic flush job...");
		if (workThreadFuture == null || workThreadFuture.isCancelled() || workThreadFuture.isDone()) {
			return true;
		}
		// cancel(false) lets a flush already in progress finish; when no live job exists the
		// method reports true without cancelling anything.
		return workThreadFuture.cancel(false);
	}
	
	public boolean isPeriodicFlushJobRunning(){
		return workThreadFuture != null && !workThreadFuture.isCancelled() && !workThreadFuture.isDone();
	}

}
