/*
 * Checked exception that only carries an optional message and cause, so any method throwing it
 * must declare it and every caller must catch or rethrow.
 */
package ma.car.ti.module.location.tracker.exception;

public class GooglePlayServiceNotAvailableException extends Exception {

	private static final long serialVersionUID = -1L;

	public GooglePlayServiceNotAvailableException() {
		super();
	}

	public GooglePlayServiceNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public GooglePlayServiceNotAvailableException(String message) {
		super(message);
	}

	public GooglePlayServiceNotAvailableException(Throwable cause) {
		super(cause);
	}

}
