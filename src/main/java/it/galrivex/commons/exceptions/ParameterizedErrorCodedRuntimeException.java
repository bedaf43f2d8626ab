/*
 * Unchecked exception that carries an error code and an array of parameter values alongside the
 * usual message and cause, so a handler can look up the code and fill in the values. Each of the
 * four constructors passes its message and cause to RuntimeException and stores both extra fields.
 * The getters return the stored array itself, not a copy.
 */
package it.galrivex.commons.exceptions;

public class ParameterizedErrorCodedRuntimeException extends RuntimeException implements
		ParameterizedErrorCoded {
	
	private String errorCode;
	private Object[] parameterValues;
	
	public ParameterizedErrorCodedRuntimeException(String errorCode,
			Object[] parameterValues) {
				super();
				this.errorCode = errorCode;
				this.parameterValues = parameterValues;
	}

	public ParameterizedErrorCodedRuntimeException(String message, String errorCode,
			Object[] parameterValues) {
		super(message);
		this.errorCode = errorCode;
		this.parameterValues = parameterValues;
	}

	public ParameterizedErrorCodedRuntimeException(Throwable cause, String errorCode,
			Object[] parameterValues) {
		super(cause);
		this.errorCode = errorCode;
		this.parameterValues = parameterValues;
	}

	public ParameterizedErrorCodedRuntimeException(String message, Throwable cause, String errorCode,
			Object[] parameterValues) {
		super(message, cause);
		this.errorCode = errorCode;
		this.parameterValues = parameterValues;
	}	
	
	@Override
	public Object[] getParameterValues() {
		return this.parameterValues;
	}

	@Override
	public String getErrorCode() {
		return this.errorCode;
	}

}
