// Stand-in for Google Play services (the 4.x location API): a small replacement on LocationManager.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	void connect();

	void disconnect();

	public static interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public static interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
