// Stand-in for Google Play services (the 4.x location API): a small replacement on LocationManager.
package com.google.android.gms.common;

/**
 * Outcome of a connection attempt.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	/**
	 * Unlike the Play services class, this stub has no getErrorCode, so the code shows only
	 * through toString.
	 */
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + "}";
	}
}
