package it.galrivex.commons.exceptions;

/**
 * NB : Exception without stack-trace filling. Avoid long error stacktrace
 * polluting server logs for minor errors.
 */
public class LightweightRuntimeException extends RuntimeException {

	public LightweightRuntimeException(String message) {
		super(message);
	}

	public LightweightRuntimeException() {
	}

	public LightweightRuntimeException(Throwable cause) {
		super(cause);
	}

	public LightweightRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	// overrides no-op stack trace methods
	public Throwable fillInStackTrace() {
		// Returning this without calling super skips stack capture; throwing stays cheap and log
		// output holds only the message.
		return this;
	}

	private int getStackTraceDepth() {
		return 0;
	}

	public StackTraceElement[] getStackTrace() {
		// Always an empty array, so printing shows no frames of its own; a wrapped cause keeps its
		// own trace.
		return new StackTraceElement[0];
	}

}
