/*
 * STAND-IN for the sign-in library's request wrapper (it cannot be had here): an
 * HttpServletRequest wrapper that carries the signed-in user's parameters.
 */
package it.iconmedialab.galrivex.auth;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AuthServletRequest extends HttpServletRequestWrapper {

    private final Map<String, String> userParameters;

    public AuthServletRequest(HttpServletRequest request, Map<String, String> userParameters) {
        super(request);
        this.userParameters = userParameters;
    }

    /**
     * @param name name of a user parameter.
     * @return its value, <code>null</code> when the user has none.
     */
    public String getUserParameter(String name) {
        return userParameters.get(name);
    }
}
