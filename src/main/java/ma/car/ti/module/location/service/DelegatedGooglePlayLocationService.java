/*
 * Runs Google Play LocationClient calls through a single worker thread, so callers may issue them
 * before the client has connected. Each public operation checks that the service is STARTED and
 * queues a Task. The worker takes tasks in order, blocks until the client reports CONNECTED, then
 * runs each one against the current client. Connection callbacks update locationClientState and
 * wake the worker through a lock and condition, and the worker itself retries a lost or failed
 * connection. The lifecycle only moves forward through INITIALIZED, STARTED and STOPED, and
 * getInstance replaces a stopped instance rather than restarting it.
 */
package ma.car.ti.module.location.service;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DelegatedGooglePlayLocationService {
	public static enum State {
		INITIALIZED, STARTED, STOPED
	}

	private final AtomicReference<State> state = new AtomicReference<State>(State.INITIALIZED);

	private static final String TAG = "DGPLS";
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile DelegatedGooglePlayLocationService INSTANCE;
	/**
	 * Holds pending operations, which the worker runs in FIFO order. Tasks still queued when the
	 * worker exits are never run.
	 */
	private final LinkedBlockingQueue<Task> queue;

	private Context context;
	private LocationClient delegate;
	private ExecutorService executorService;

	public enum LocationClientState {
		CONNECTING, CONNECTED, DISCONNECTED
	}

	/**
	 * Tracks the LocationClient connection separately from the service lifecycle; the worker waits
	 * on it before each task.
	 */
	private final AtomicReference<LocationClientState> locationClientState = new AtomicReference<LocationClientState>(
			LocationClientState.DISCONNECTED);

	/**
	 * Guards waits on the condition. Every state change that can end a wait signals it under this
	 * lock.
	 */
	private final ReentrantLock locationClientStateLock = new ReentrantLock();

	private final Condition locationClientStateCondition = locationClientStateLock.newCondition();

	private interface Task {
		public void execute();
	}

	/**
	 * Each callback sets the new connection state before signalling, so a woken worker sees it.
	 */
	private GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			LogUtil.debug(TAG, "Google Play Location Client has been connected.");
			locationClientState.set(LocationClientState.CONNECTED);
			signalLocationClientStateChanged();
		}

		@Override
		public void onDisconnected() {
			LogUtil.debug(TAG, "Google Play Location Client has been disconnected.");
			locationClientState.set(LocationClientState.DISCONNECTED);
			signalLocationClientStateChanged();
		}

	};

	private GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			LogUtil.debug(TAG, "Failed to connect to Google Play Location Client, the connection result - '" + result
					+ "'.");
			// Marking DISCONNECTED makes the waiting worker start a new connect attempt on its
			// next loop.
			locationClientState.set(LocationClientState.DISCONNECTED);
			signalLocationClientStateChanged();
		}
	};

	private Runnable workThread = new Runnable() {
		@Override
		public void run() {
			LogUtil.trace(TAG, "Starting location operation work thread now and current service state is '" + state.get()
					+ "'.");
			try {
				while (state.get() == State.STARTED) {
					// A task is taken first and only then is the connection awaited, so a task
					// queued before connecting simply runs once the client connects.
					Task task = queue.take();
					awaitLocationClientConnected();
					// Rechecked after both blocking steps because shutDown may have run meanwhile.
					// The blank wake-up task it queues ends here without executing.
					if (state.get() != State.STARTED) {
						LogUtil.trace(
								TAG,
								"The Delegated service has been flagged shutting down, and exiting location opration work thread now.");
						return;
					}
					task.execute();
				}

				if (state.get() == State.INITIALIZED) {
					LogUtil.trace(TAG, "The service is not started yet, can not start any location operation.");
				}

				if (state.get() == State.STOPED) {
					LogUtil.trace(TAG, "The service has been stopped, and exiting location operation work thread now.");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	public DelegatedGooglePlayLocationService(Context context) {
		this.context = context;
		queue = new LinkedBlockingQueue<Task>();
		// The pool hosts only the single worker that start submits.
		executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Leaves context null. setContext must be called before start, which otherwise throws
	 * ContextNotAvailable.
	 */
	public DelegatedGooglePlayLocationService() {
		this(null);
	}

	/**
	 * Replaces a shut-down instance with a fresh one, so callers holding an old reference keep a
	 * stopped service. The new instance has no context.
	 */
	public static DelegatedGooglePlayLocationService getInstance() {
		if (INSTANCE == null || INSTANCE.hasShutDown()) {
			synchronized (DelegatedGooglePlayLocationService.class) {
				if (INSTANCE == null || INSTANCE.hasShutDown()) {
					INSTANCE = newInstance();
				}
			}
		}

		return INSTANCE;
	}

	public static DelegatedGooglePlayLocationService newInstance() {
		return new DelegatedGooglePlayLocationService();
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// Ignored once started or stopped, so the client always uses the context the service was
		// started with.
		if (state.get() == State.INITIALIZED) {
			this.context = context;
		}
	}

	public void start() {
		// Checked before the state change, so a missing context leaves the service INITIALIZED and
		// startable later.
		if (context == null) {
			throw new ContextNotAvailable();
		}

		// Only the first call from INITIALIZED proceeds. Later calls, and calls after shutDown,
		// return quietly.
		if (!state.compareAndSet(State.INITIALIZED, State.STARTED)) {
			LogUtil.debug(TAG, "This service has been connected or disconnected before, igrone connecting again.");
			return;
		}

		executorService.submit(workThread);
		connectToGooglePlayLocationClient();

		LogUtil.debug(TAG, "Delegated Google Play location client service has been started.");
	}

	private void connectToGooglePlayLocationClient() {
		LogUtil.debug(TAG, "Try connecting to Google Play Location Client...");
		// Each call builds a new LocationClient, so a reconnect replaces the previous client
		// reference.
		this.delegate = new LocationClient(context, connectionCallbacks, onConnectionFailedListener);
		// Set to CONNECTING before connect so the worker does not start another attempt while this
		// one is pending.
		locationClientState.set(LocationClientState.CONNECTING);
		this.delegate.connect();
	}

	public void shutDown() {
		if (state.get() == State.STOPED) {
			LogUtil.debug(TAG, "This service has been disconnected before, igrone disconnecting again.");
			return;
		}

		LogUtil.debug(TAG, "Disconnecting from Delegated Google Play location client service...");

		// Only a started service has a client to disconnect. Shutting down an INITIALIZED service
		// just marks it STOPED.
		if (state.compareAndSet(State.STARTED, State.STOPED)) {
			LogUtil.debug(TAG, "Disconnecting from Google Play location client...");
			this.delegate.disconnect();
			this.delegate = null;
		}

		state.set(State.STOPED);

		// Wakes up the work thread if it is waiting on the queue
		queue.offer(new Task() {
			@Override
			public void execute() {
				// Blank
			}
		});

		// Wakes a worker blocked waiting for a connection; it then sees STOPED and returns.
		signalShuttingDownService();
		// shutdown does not interrupt the worker, which exits through the wake-ups above.
		executorService.shutdown();
	}

	public void shutDown(long timeout, TimeUnit unit) {
		shutDown();
		try {
			// Waits for the worker to exit and interrupts it if it has not finished within the
			// timeout.
			if (!executorService.awaitTermination(timeout, unit)) {
				executorService.shutdownNow();
			}
		} catch (InterruptedException ie) {
			executorService.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	public boolean isStarted() {
		return (state.get() == State.STARTED);
	}

	public boolean hasShutDown() {
		return (state.get() == State.STOPED);
	}

	public void addGeofences(final List<Geofence> geofences, final PendingIntent pendingIntent,
			final LocationClient.OnAddGeofencesResultListener listener) {
		// Checked on the calling thread so misuse fails at once; the delegate call itself happens
		// later on the worker.
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Adding geofences into the location client now...");
				// delegate is read when the task runs, so it uses whichever client the latest
				// reconnect created.
				delegate.addGeofences(geofences, pendingIntent, listener);
			}
		});
	}

	public void removeGeofences(final List<String> geofenceRequestIds,
			final LocationClient.OnRemoveGeofencesResultListener listener) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Removing a set of geofences into the location client now...");
				delegate.removeGeofences(geofenceRequestIds, listener);
			}
		});
	}

	public void removeGeofences(final PendingIntent pendingIntent,
			final LocationClient.OnRemoveGeofencesResultListener listener) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "removing all geofences into the location client now...");
				delegate.removeGeofences(pendingIntent, listener);
			}
		});
	}

	public void removeLocationUpdates(final LocationListener listener) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "removing location updates from listener " + listener + "...");
				delegate.removeLocationUpdates(listener);
			}
		});
	}

	public void removeLocationUpdates(final PendingIntent callbackIntent) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "removing location updates from pending intent " + callbackIntent + "...");
				delegate.removeLocationUpdates(callbackIntent);
			}
		});
	}

	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener,
			final Looper looper) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Requesting location updates from listener " + listener + "...");
				delegate.requestLocationUpdates(request, listener, looper);
			}
		});
	}

	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Requesting location updates from listener " + listener + "...");
				delegate.requestLocationUpdates(request, listener);
			}
		});
	}

	public void requestLocationUpdates(final LocationRequest request, final PendingIntent callbackIntent) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Requesting location updates from pending intent " + callbackIntent + "...");
				delegate.requestLocationUpdates(request, callbackIntent);
			}
		});
	}

	public void getLastLocation(final LocationService.Callback<Location> callback) {
		if (state.get() != State.STARTED) throw new IllegalStateException(
				"The service has not been started yet.");

		queue.offer(new Task() {
			@Override
			public void execute() {
				LogUtil.debug(TAG, "Getting last location now...");
				if (callback != null) {
					// The callback runs on the worker thread and receives whatever getLastLocation
					// returns, which may be null.
					callback.execute(delegate.getLastLocation());
				}
			}
		});
	}

	private void signalLocationClientStateChanged() {
		locationClientStateLock.lock();
		try {
			locationClientStateCondition.signalAll();
		} finally {
			locationClientStateLock.unlock();
		}
	}

	/**
	 * Sends the same signal as a connection change; waiters tell the cases apart by rechecking
	 * state.
	 */
	private void signalShuttingDownService() {
		locationClientStateLock.lock();
		try {
			locationClientStateCondition.signalAll();
		} finally {
			locationClientStateLock.unlock();
		}
	}

	/**
	 * Returns once the client is CONNECTED or the service is no longer STARTED. A DISCONNECTED
	 * state, from a failure or a lost connection, triggers a new connect attempt, while CONNECTING
	 * just waits. Both states are rechecked after each wake-up, which also covers spurious
	 * wake-ups.
	 */
	private boolean awaitLocationClientConnected() throws InterruptedException {
		locationClientStateLock.lock();
		try {
			while (state.get() == State.STARTED && locationClientState.get() != LocationClientState.CONNECTED) {
				if (locationClientState.get() == LocationClientState.DISCONNECTED) {
					// if the location client has lost its connection and not try again,
					// we need to handle the connection failure and connect to location client.
					connectToGooglePlayLocationClient();
				}

				// await releases the lock while blocked, which lets the callbacks take it to
				// signal.
				locationClientStateCondition.await();
			}

			return state.get() == State.STARTED;
		} finally {
			locationClientStateLock.unlock();
		}
	}
}
