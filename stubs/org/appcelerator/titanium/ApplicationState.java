// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.titanium;

/**
 * The application's state as its activities come and go.
 */
public class ApplicationState {
	public static enum State {
		ACTIVE, INACTIVE, BACKGROUND, SUSPENDED
	}

	public static interface StateListener {
		void onStateChanged(State newState, State oldState);
	}
}
