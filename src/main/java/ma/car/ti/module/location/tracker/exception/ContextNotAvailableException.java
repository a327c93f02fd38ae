/*
 * Unchecked exception that only carries an optional message and cause; since it extends
 * RuntimeException, methods can throw it without declaring it in their signatures.
 */
package ma.car.ti.module.location.tracker.exception;

public class ContextNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = -1L;

	public ContextNotAvailableException() {
		super();
	}

	public ContextNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public ContextNotAvailableException(String message) {
		super(message);
	}

	public ContextNotAvailableException(Throwable cause) {
		super(cause);
	}

}
