/*
 * Checked exception holding an optional message and cause; the four constructors cover every
 * combination of message and cause, and callers must handle or declare it.
 */
package ma.car.ti.module.location.tracker.exception;

public class NoEligibleGeofenceException extends Exception {

	private static final long serialVersionUID = -1L;

	public NoEligibleGeofenceException() {
		super();
	}

	public NoEligibleGeofenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoEligibleGeofenceException(String message) {
		super(message);
	}

	public NoEligibleGeofenceException(Throwable cause) {
		super(cause);
	}

}
