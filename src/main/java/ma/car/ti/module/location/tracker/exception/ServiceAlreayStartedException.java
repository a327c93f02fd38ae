/*
 * Checked exception that only wraps an optional message and cause; throwing methods must declare
 * it, which forces callers to catch or propagate it.
 */
package ma.car.ti.module.location.tracker.exception;

public class ServiceAlreayStartedException extends Exception {

	private static final long serialVersionUID = -1L;

	public ServiceAlreayStartedException() {
		super();
	}

	public ServiceAlreayStartedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceAlreayStartedException(String message) {
		super(message);
	}

	public ServiceAlreayStartedException(Throwable cause) {
		super(cause);
	}

}
