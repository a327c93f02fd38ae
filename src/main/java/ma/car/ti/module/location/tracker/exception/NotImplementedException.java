/*
 * Unchecked exception with no message or cause, so methods can throw it without declaring it.
 */
package ma.car.ti.module.location.tracker.exception;

/**
 * Unchecked; thrown by operations that a provider does not offer.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID = -1L;

	public NotImplementedException() {
		super();
	}

}
