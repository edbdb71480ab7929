/*
 * Tests the Login and Logout pages against a CAS prefix that the @BeforeClass step puts into
 * DYCASFilter's static configuration. Login must drop anonymous=true from the service before it
 * redirects. Logout must clear the ticket mapping and invalidate the session. It must also pass
 * service and loginType on to the CAS logout URL.
 */
package com.alnelix.cas;

import static com.alnelix.cas.client.CasTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnelix.cas.client.CasTestSupport;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LoginLogoutTest {
    private static final String PREFIX = "http://localhost:8081/cas";

    @BeforeClass
    public static void initFilter() throws Exception {
        // The returned filter is not kept; the call matters only for the static fields it sets,
        // such as the prefix the expected URLs use.
        CasTestSupport.filter(PREFIX);
    }

    @Test
    public void loginRedirectsToCasWithoutAnonymous() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new Login().doGet(request("GET", "/app/login", null, "service", "http://localhost/app/page?anonymous=true&x=1&y=2"), response);
        // Example: ...page?anonymous=true&x=1&y=2 becomes ...page?x=1&y=2, and that value is
        // URL-encoded after service=.
        assertEquals(PREFIX + "/login?service=" + URLEncoder.encode("http://localhost/app/page?x=1&y=2", "UTF-8"), response.getRedirectedUrl());
    }

    @Test
    public void logoutDropsMappingAndSessionThenRedirectsToCas() throws Exception {
        // Records the session under ticket ST-1 in the shared static storage, so the Logout page
        // can find the mapping.
        MockHttpSession session = CasTestSupport.recordedSession("ST-1");
        assertEquals("ST-1", DYSingleSignOutFilter.getSessionMappingStorage().getMappingIdBySessionId(session.getId()));

        MockHttpServletRequest request = request("GET", "/app/logout", session,
                "ticket", "ST-1", "service", "http://localhost/app/page?x=1", "loginType", "cs");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new Logout().doGet(request, response);
        assertNull(DYSingleSignOutFilter.getSessionMappingStorage().getMappingIdBySessionId(session.getId()));
        assertTrue(session.isInvalid());
        // The service value is URL-encoded, while loginType=cs is appended unchanged.
        assertEquals(PREFIX + "/logout?service=http%3A%2F%2Flocalhost%2Fapp%2Fpage%3Fx%3D1&loginType=cs", response.getRedirectedUrl());
    }
}
