// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

import android.content.Context;

/**
 * The JavaScript runtime the application hands its modules to; there is no engine here.
 */
public abstract class KrollRuntime {
	private static KrollRuntime instance;
	private Context context;

	/**
	 * Only the context and the instance are stored here, while Titanium also starts the runtime's
	 * thread.
	 */
	public static void init(Context context, KrollRuntime runtime) {
		runtime.context = context;
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}
}
