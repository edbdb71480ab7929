/*
 * Checks that settings from the tests' casclient.properties reach the filter. With the remote
 * login URL configured, an unauthenticated GET is sent to CAS /remoteLogin, and that URL is
 * encoded as its own parameter. A POST to search.action is let through with USER_ID set to
 * anonymous.
 */
package com.alnelix.cas.client.util;

import static com.alnelix.cas.client.CasTestSupport.filter;
import static com.alnelix.cas.client.CasTestSupport.request;
import static com.alnelix.cas.client.CasTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alnelix.cas.client.filter.DYCASFilter;

import java.net.URLEncoder;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The tests' casclient.properties sets remoteLoginUrl and projectID=PROJECT_ZHEJIANG.
 */
public class CasClientConfigTest {
    private static final String PREFIX = "http://localhost:8081/cas";

    @Test
    public void remoteLoginUrlAndProjectIdTakeEffect() throws Exception {
        DYCASFilter filter = filter(PREFIX);
        MockHttpServletResponse response = new MockHttpServletResponse();
        run(filter, request("GET", "/app/page", null), response);
        // The service is the requested page encoded as usual, followed by the remote login URL
        // from the properties, query included, encoded separately.
        assertEquals(PREFIX + "/remoteLogin?service=" + URLEncoder.encode("http://localhost/app/page", "UTF-8")
                + "&remoteLoginUrl=" + URLEncoder.encode("http://localhost/portal/login?from=cas", "UTF-8"),
                response.getHeader("Location"));

        MockHttpServletRequest request = request("POST", "/app/search.action", null);
        // assertSame shows the original request was passed on unwrapped, and the filter created a
        // session holding the anonymous user.
        assertSame(request, run(filter, request, new MockHttpServletResponse()).getRequest());
        assertEquals("anonymous", request.getSession().getAttribute("USER_ID"));
    }
}
