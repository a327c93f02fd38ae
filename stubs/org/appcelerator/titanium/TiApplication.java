// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's application: tracks the current activity and tells listeners of the app's state.
 */
public abstract class TiApplication extends Application {
	private static final String TAG = "TiApplication";
	private static TiApplication instance;
	private static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	protected ITiAppInfo appInfo;
	protected TiStylesheet stylesheet;

	private final List<ApplicationState.StateListener> stateListeners = new CopyOnWriteArrayList<ApplicationState.StateListener>();
	private ApplicationState.State state;
	private int startedActivities;
	private int createdActivities;

	public static TiApplication getInstance() {
		return instance;
	}

	public static Activity getAppCurrentActivity() {
		return currentActivity.get();
	}

	public Activity getCurrentActivity() {
		return getAppCurrentActivity();
	}

	public ITiAppInfo getAppInfo() {
		return appInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		currentActivity = new WeakReference<Activity>(null);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				createdActivities++;
				currentActivity = new WeakReference<Activity>(activity);
			}

			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			public void onActivityResumed(Activity activity) {
				currentActivity = new WeakReference<Activity>(activity);
				changeState(ApplicationState.State.ACTIVE);
			}

			public void onActivityPaused(Activity activity) {
				changeState(ApplicationState.State.INACTIVE);
			}

			public void onActivityStopped(Activity activity) {
				if (--startedActivities == 0) {
					changeState(ApplicationState.State.BACKGROUND);
				}
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
				if (currentActivity.get() == activity) {
					currentActivity = new WeakReference<Activity>(null);
				}
				if (--createdActivities == 0) {
					changeState(ApplicationState.State.SUSPENDED);
				}
			}
		});
	}

	public void addLifecycleEventListener(ApplicationState.StateListener listener) {
		stateListeners.add(listener);
	}

	private void changeState(ApplicationState.State newState) {
		ApplicationState.State oldState = state;
		state = newState;
		for (ApplicationState.StateListener listener : stateListeners) {
			listener.onStateChanged(newState, oldState);
		}
	}

	public void postAppInfo() {
		Log.i(TAG, "App info: " + appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
	}

	public void postOnCreate() {
		Log.i(TAG, "Application created with stylesheet " + stylesheet);
	}

	/**
	 * Empty in this stub, so no custom module is checked for the root activity, unlike Titanium,
	 * which runs its module verification here.
	 */
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}
}
