/*
 * Tests the servlet filters that copy request details into the SLF4J mapped diagnostic context.
 * The chain stub stands in for the rest of the request: it records each key's MDC value while the
 * filter is inside doFilter. The tests then check what the stub saw, and that the MDC holds none
 * of those values once the filter returns.
 */
package it.galrivex.commons.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.iconmedialab.galrivex.auth.AuthServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RequestInfoFilterTest {

    /**
     * Filled by the chain stub with one entry per key, nulls included. JUnit makes a new test
     * instance for each method, so the map starts empty in each test.
     */
    private final Map<String, String> seen = new HashMap<String, String>();

    private final FilterChain chain = new FilterChain() {
        public void doFilter(ServletRequest request, ServletResponse response) {
            // Reads every key, even those a given filter does not set, so a value the filter
            // leaves out is recorded as null.
            for (String key : new String[] {"REMOTE_HOST", "REMOTE_USER", "SESSION_ID", "contextPath", "NUMERO_NEG", "LOCALITA", "APPLICATION_NAME"}) {
                seen.put(key, MDC.get(key));
            }
        }
    };

    /**
     * A GET request with remote host, user, session id and context path all set; tests unset the
     * parts they need to be missing.
     */
    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/x");
        request.setRemoteHost("pos-12");
        request.setRemoteUser("mrossi");
        request.setRequestedSessionId("S1");
        request.setContextPath("/app");
        return request;
    }

    @Test
    public void requestValuesAreInTheMappedContextOnlyDuringTheChain() throws Exception {
        new SLF4JMappedContextRequestInfoFilter().doFilter(request(), new MockHttpServletResponse(), chain);
        assertEquals("pos-12", seen.get("REMOTE_HOST"));
        assertEquals("mrossi", seen.get("REMOTE_USER"));
        assertEquals("S1", seen.get("SESSION_ID"));
        assertEquals("/app", seen.get("contextPath"));
        assertNull(seen.get("NUMERO_NEG"));
        // After doFilter returns, the key must be gone from the MDC again.
        assertNull(MDC.get("REMOTE_HOST"));
    }

    @Test
    public void signedInRequestsAddStoreLocationAndApplication() throws Exception {
        Map<String, String> user = new HashMap<String, String>();
        // CODNEG and LOCALITA are the user attributes the backoffice filter reads; the test
        // expects them under NUMERO_NEG and LOCALITA.
        user.put("CODNEG", "101");
        user.put("LOCALITA", "M");
        BackofficeSLF4JMappedContextRequestInfoFilter filter = new BackofficeSLF4JMappedContextRequestInfoFilter();
        filter.setApplicationName("backoffice");
        // AuthServletRequest wraps the mock request together with the user map the filter reads
        // its attributes from.
        filter.doFilter(new AuthServletRequest(request(), user), new MockHttpServletResponse(), chain);
        assertEquals("101", seen.get("NUMERO_NEG"));
        assertEquals("M", seen.get("LOCALITA"));
        assertEquals("backoffice", seen.get("APPLICATION_NAME"));
        assertEquals("pos-12", seen.get("REMOTE_HOST"));
        assertNull(MDC.get("NUMERO_NEG"));
    }

    @Test
    public void missingUserSessionAndLocationAreMappedAsNullAndTheChainRuns() throws Exception {
        MockHttpServletRequest visitor = request();
        // With remote user and session id null, the test expects both mapped as null and the chain
        // still to run.
        visitor.setRemoteUser(null);
        visitor.setRequestedSessionId(null);
        new SLF4JMappedContextRequestInfoFilter().doFilter(visitor, new MockHttpServletResponse(), chain);
        assertEquals("pos-12", seen.get("REMOTE_HOST"));
        assertNull(seen.get("REMOTE_USER"));
        assertNull(seen.get("SESSION_ID"));
        assertTrue(MDC.getCopyOfContextMap() == null || MDC.getCopyOfContextMap().isEmpty());

        seen.clear();
        // A user map with CODNEG only, so LOCALITA must come out null while the request values are
        // still mapped.
        new BackofficeSLF4JMappedContextRequestInfoFilter().doFilter(
                new AuthServletRequest(request(), Collections.singletonMap("CODNEG", "101")), new MockHttpServletResponse(), chain);
        assertEquals("101", seen.get("NUMERO_NEG"));
        assertNull(seen.get("LOCALITA"));
        assertEquals("pos-12", seen.get("REMOTE_HOST"));
        assertTrue(MDC.getCopyOfContextMap() == null || MDC.getCopyOfContextMap().isEmpty());
    }
}
