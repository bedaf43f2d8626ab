/*
 * Adds an array of message parameter values to Spring's ErrorCoded error code.
 */
package it.galrivex.commons.exceptions;

import org.springframework.core.ErrorCoded;

public interface ParameterizedErrorCoded extends ErrorCoded {

	public Object[] getParameterValues();
	
}
