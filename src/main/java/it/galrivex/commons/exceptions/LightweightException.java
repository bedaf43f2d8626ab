package it.galrivex.commons.exceptions;

/**
 * NB : Exception without stack-trace filling. Avoid long error stacktrace polluting server
 * logs for minor errors.
 */
public class LightweightException extends Exception {

	public LightweightException(String message) {
		super(message);
	}

	public LightweightException() {
	}

	public LightweightException(Throwable cause) {
		super(cause);
	}

	public LightweightException(String message, Throwable cause) {
		super(message, cause);
	}

	// overrides no-op stack trace methods
	public Throwable fillInStackTrace() {
		// Returning this without calling super skips capturing the stack, so the exception is
		// cheap to create and logs only the message.
		return this;
	}

	private int getStackTraceDepth() {
		return 0;
	}

	public StackTraceElement[] getStackTrace() {
		// Always an empty array, even with a cause set, so no frames are printed for this
		// exception itself.
		return new StackTraceElement[0];
	}

}
