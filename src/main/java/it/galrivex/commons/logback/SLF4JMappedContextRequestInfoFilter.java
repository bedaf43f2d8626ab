/*
 * Servlet filter that copies request details (remote host, remote user, requested session id,
 * context path) into the SLF4J MDC for the length of each request, so log lines written while the
 * chain runs can include them. doFilter calls the overridable mapParams before passing the request
 * on, and clears the MDC afterwards whatever the outcome. Subclasses add entries by overriding
 * mapParams and calling super. The key names can be changed through setters.
 */
package it.galrivex.commons.logback;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.filter.GenericFilterBean;

public class SLF4JMappedContextRequestInfoFilter extends GenericFilterBean {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String remoteHostParamName = DEFAULT_REMOTE_HOST_PARAM_NAME;

	private String remoteUserParamName = DEFAULT_REMOTE_USER_PARAM_NAME;

	private String sessionIdParamName = DEFAULT_SESSION_ID_PARAM_NAME;

	private String contextPathParamName = DEFAULT_CONTEXT_PATH_PARAM_NAME;
	
	public static final String DEFAULT_REMOTE_HOST_PARAM_NAME = "REMOTE_HOST";

	public static final String DEFAULT_REMOTE_USER_PARAM_NAME = "REMOTE_USER";

	public static final String DEFAULT_SESSION_ID_PARAM_NAME = "SESSION_ID";

	private static final String DEFAULT_CONTEXT_PATH_PARAM_NAME = "contextPath";

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {

		try {
			// A request that is not an HttpServletRequest fails here with ClassCastException, and
			// the finally block still runs.
			HttpServletRequest httpRequest = (HttpServletRequest) request;

			mapParams(httpRequest);

			chain.doFilter(request, response);
		} finally {
			// Removes every MDC entry of the current thread, including any not put by this filter,
			// so values do not carry over to the next request the thread handles.
			MDC.clear();
		}
	}

	protected void mapParams(HttpServletRequest request) {
		MDC.put(remoteHostParamName, request.getRemoteHost());
		MDC.put(remoteUserParamName, request.getRemoteUser());
		MDC.put(sessionIdParamName, request.getRequestedSessionId());
		MDC.put(contextPathParamName, request.getContextPath());
	}

	public void setRemoteHostParamName(String remoteHostParamName) {
		this.remoteHostParamName = remoteHostParamName;
	}

	public void setRemoteUserParamName(String remoteUserParamName) {
		this.remoteUserParamName = remoteUserParamName;
	}

	public void setSessionIdParamName(String sessionIdParamName) {
		this.sessionIdParamName = sessionIdParamName;
	}

	public void setContextPathParamName(String contextPathParamName) {
		this.contextPathParamName = contextPathParamName;
	}
}
