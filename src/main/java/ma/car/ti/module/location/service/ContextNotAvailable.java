/*
 * Unchecked exception raised when an operation needing an Android Context starts without one. The
 * four constructors simply mirror RuntimeException's.
 */
package ma.car.ti.module.location.service;

public class ContextNotAvailable extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ContextNotAvailable() {
		super();
	}

	public ContextNotAvailable(String detailMessage) {
		super(detailMessage);
	}

	public ContextNotAvailable(Throwable throwable) {
		super(throwable);
	}

	public ContextNotAvailable(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
