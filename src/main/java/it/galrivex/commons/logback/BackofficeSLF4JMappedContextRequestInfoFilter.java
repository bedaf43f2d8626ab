/*
 * Extends the base request-logging filter so that requests carrying an authenticated user also get
 * MDC entries for that user's store number and location, plus a configured application name.
 * Requests of any other type get only the base entries. Setters let the user-parameter names that
 * are read and the MDC keys that are written be changed independently.
 */
package it.galrivex.commons.logback;

import it.iconmedialab.galrivex.auth.AuthServletRequest;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;

public class BackofficeSLF4JMappedContextRequestInfoFilter extends SLF4JMappedContextRequestInfoFilter {

	/**
	 * This is the MDC key under which the store number is published, while the value is read
	 * through validationStoreNumberParamName. With the defaults, a user parameter CODNEG = 123
	 * becomes the MDC entry NUMERO_NEG = 123.
	 */
	private String storeNumberParamName = DEFAULT_STORE_NUMBER_PARAM_NAME;

	private String locationParamName = DEFAULT_LOCATION_PARAM_NAME;

	private String validationStoreNumberParamName = DEFAULT_VALIDATION_STORE_NUM_PAR_NAME;

	private String validationLocationParamName = DEFAULT_VALIDATION_LOCATION_PAR_NAME;
	
	private String applicationNameParamName = DEFAULT_APPLICATION_NAME_PARAM_NAME;

	private String applicationName = "app-name-not-set";

	public static final String DEFAULT_STORE_NUMBER_PARAM_NAME = "NUMERO_NEG";

	public static final String DEFAULT_LOCATION_PARAM_NAME = "LOCALITA";

	private static final String DEFAULT_VALIDATION_STORE_NUM_PAR_NAME = "CODNEG";

	private static final String DEFAULT_VALIDATION_LOCATION_PAR_NAME = "LOCALITA";

	private static final String DEFAULT_APPLICATION_NAME_PARAM_NAME = "APPLICATION_NAME";

	@Override
	protected void mapParams(HttpServletRequest request) {
		// The base entries go in first so the added keys sit alongside them, and the base filter
		// clears them all together once the chain returns.
		super.mapParams(request);

		if (request instanceof AuthServletRequest) {
			AuthServletRequest req = (AuthServletRequest) request;

			String codNeg = req.getUserParameter(validationStoreNumberParamName);
			String location = req.getUserParameter(validationLocationParamName);

			MDC.put(storeNumberParamName, codNeg);
			MDC.put(locationParamName, location);
			MDC.put(applicationNameParamName, this.applicationName);
		}
	}

	public void setStoreNumberParamName(String storeNumberParamName) {
		this.storeNumberParamName = storeNumberParamName;
	}

	public void setLocationParamName(String locationParamName) {
		this.locationParamName = locationParamName;
	}

	public void setValidationStoreNumberParamName(String validationStoreNumberParamName) {
		this.validationStoreNumberParamName = validationStoreNumberParamName;
	}

	public void setValidationLocationParamName(String validationLocationParamName) {
		this.validationLocationParamName = validationLocationParamName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
