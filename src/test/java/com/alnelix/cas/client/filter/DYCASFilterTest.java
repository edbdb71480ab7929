/*
 * Drives DYCASFilter end to end with mock requests against a local HTTP server that plays the CAS
 * server. That server answers a query containing pgt=PGT-1 with proxy ticket PT-1 and answers
 * every other query with a successful authentication. Each test builds a filter through filter(),
 * which adds the excluded, ignored and push settings to the given parameters. Because DYCASFilter
 * keeps its configuration in static fields, each new filter replaces the settings of the previous
 * one. location() runs a request the filter must stop itself and returns the redirect target.
 */
package com.alnelix.cas.client.filter;

import static com.alnelix.cas.client.CasTestSupport.answer;
import static com.alnelix.cas.client.CasTestSupport.casServer;
import static com.alnelix.cas.client.CasTestSupport.casServerUrlPrefix;
import static com.alnelix.cas.client.CasTestSupport.request;
import static com.alnelix.cas.client.CasTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alnelix.cas.client.CasTestSupport;
import com.alnelix.cas.client.TestUserService;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;
import com.alnelix.cas.client.util.CasClientConfig;
import com.alnelix.cas.client.util.ProxyTicketUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class DYCASFilterTest {
    /**
     * Wraps a response fragment in the serviceResponse element and namespace of the CAS protocol,
     * which the validators parse.
     */
    private static final String CAS_XML = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>%s</cas:serviceResponse>";

    private static HttpServer casServer;
    private static String prefix;

    @BeforeClass
    public static void startCasServer() throws Exception {
        // The tests' casclient.properties sets these (see CasClientConfigTest); clearing them lets
        // these tests expect the plain /login redirect.
        CasClientConfig.remoteLoginUrl = null;
        CasClientConfig.projectID = null;
        // validates any ticket for alice, gives a proxy ticket for PGT-1
        casServer = casServer(exchange -> answer(exchange, 200, String.format(CAS_XML,
                exchange.getRequestURI().getQuery().contains("pgt=PGT-1")
                        ? "<cas:proxySuccess><cas:proxyTicket>PT-1</cas:proxyTicket></cas:proxySuccess>"
                        : "<cas:authenticationSuccess><cas:user>alice</cas:user></cas:authenticationSuccess>")));
        // casServer binds port 0 so the OS picks a free port, and the prefix is read back from the
        // running server.
        prefix = casServerUrlPrefix(casServer);
    }

    @AfterClass
    public static void stopCasServer() {
        casServer.stop(0);
    }

    private static DYCASFilter filter(String... params) throws Exception {
        // Example: filter("gateway", "true") yields gateway, true, excludePatterns, public.action,
        // ignoreCasFilterUrls, ignored.do, casPushInfoImpl and the TestUserService class name as
        // name-value pairs; the copy grows the array by six and the fixed pairs fill the tail.
        String[] all = Arrays.copyOf(params, params.length + 6);
        System.arraycopy(new String[] {"excludePatterns", "public.action", "ignoreCasFilterUrls", "ignored.do",
                "casPushInfoImpl", TestUserService.class.getName()}, 0, all, params.length, 6);
        return CasTestSupport.filter(prefix, all);
    }

    private static String location(DYCASFilter filter, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A null request on the chain means the filter answered by itself and the request never
        // reached the application.
        assertNull(run(filter, request, response).getRequest());
        return response.getHeader("Location");
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static MockHttpSession loggedInSession(DYCASFilter filter) throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The request carrying ST-1 is validated and redirected back to the same URL without the
        // ticket, and that validation logs the session in.
        assertEquals(CasTestSupport.SERVER_NAME + "/app/page", location(filter, request("GET", "/app/page", session, "ticket", "ST-1")));
        return session;
    }

    @Test
    public void ticketValidatedByCasServerLogsUserIn() throws Exception {
        DYCASFilter filter = filter();
        MockHttpSession session = loggedInSession(filter);

        // The follow-up request carries only the session and reaches the application with the
        // validated user as both remote user and principal.
        MockFilterChain chain = run(filter, request("GET", "/app/page", session), new MockHttpServletResponse());
        assertEquals("alice", session.getAttribute("USER_ID"));
        assertEquals("alice", ((HttpServletRequest) chain.getRequest()).getRemoteUser());
        assertEquals("alice", ((HttpServletRequest) chain.getRequest()).getUserPrincipal().getName());
    }

    @Test
    public void unauthenticatedRequestIsSentToCasLogin() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run(filter(), request("GET", "/app/page", null, "a", "1"), response).getRequest());
        // A 307 status, and a service URL that keeps the original query a=1.
        assertEquals(307, response.getStatus());
        assertEquals(prefix + "/login?service=" + encode("http://localhost/app/page?a=1"), response.getHeader("Location"));

        // behind a proxy that sends no X-Forwarded-Host, the service comes from serverName
        MockHttpServletRequest request = request("GET", "/app/page", null);
        request.addHeader("X-Forwarded-For", "10.0.0.1");
        assertEquals(prefix + "/login?service=" + encode("http://localhost/app/page"), location(filter(), request));
    }

    @Test
    public void staticFilesAndIgnoredUrlsPassUntouched() throws Exception {
        DYCASFilter filter = filter();
        // The .css path matches the static-file rule and ignored.do matches the
        // ignoreCasFilterUrls value that filter() adds. Both reach the application as the same
        // object and without a session.
        for (String uri : new String[] {"/app/css/site.css", "/app/ignored.do"}) {
            MockHttpServletRequest request = request("GET", uri, null);
            assertSame(request, run(filter, request, new MockHttpServletResponse()).getRequest());
            assertNull(request.getSession(false));
        }
    }

    @Test
    public void anonymousAccess() throws Exception {
        DYCASFilter filter = filter();
        // pushedLogins is static, so it is cleared before counting the single push that the
        // anonymous login should make.
        TestUserService.pushedLogins.clear();
        MockHttpServletRequest request = request("GET", "/app/page", null, "anonymous", "true");
        // anonymous=true passes the request through unwrapped and sets USER_ID to "anonymous".
        assertSame(request, run(filter, request, new MockHttpServletResponse()).getRequest());
        assertEquals("anonymous", request.getSession().getAttribute("USER_ID"));
        assertEquals(1, TestUserService.pushedLogins.size());

        // A POST to the excluded public.action is admitted anonymously without the anonymous
        // parameter.
        request = request("POST", "/app/public.action", null);
        assertSame(request, run(filter, request, new MockHttpServletResponse()).getRequest());
        assertEquals("anonymous", request.getSession().getAttribute("USER_ID"));

        // a GET to an excluded URL asks CAS for an anonymous login
        assertTrue(location(filter, request("GET", "/app/public.action", null)).endsWith("&anonymous=true"));
    }

    @Test
    public void ajaxRequestWithoutSessionGetsTimeout() throws Exception {
        DYCASFilter filter = filter();
        MockHttpServletRequest request = request("GET", "/app/data", null);
        // The x-requested-with header marks an AJAX call, so instead of a redirect the filter
        // writes a JSON body with the login URL and a sessionstatus header.
        request.addHeader("x-requested-with", "XMLHttpRequest");
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull(run(filter, request, response).getRequest());
        JSONObject json = JSONObject.fromObject(response.getContentAsString());
        assertFalse(json.getBoolean("success"));
        assertTrue(json.getBoolean("timeout"));
        assertEquals(prefix + "/login?service=" + encode("http://localhost/app/data"), json.getString("redirectUri"));
        assertEquals("timeout", response.getHeader("sessionstatus"));

        // app=true asks for the redirect instead
        request = request("GET", "/app/data", null, "app", "true");
        request.addHeader("x-requested-with", "XMLHttpRequest");
        assertTrue(location(filter, request).startsWith(prefix + "/login?"));
    }

    @Test
    public void redirectVariants() throws Exception {
        // Reused by several expected URLs; it is the form-encoded value that follows service=.
        String service = encode("http://localhost/app/page");
        // remoteLoginUrl switches the target to /remoteLogin and adds the portal URL, query
        // included, as its own encoded parameter.
        assertEquals(prefix + "/remoteLogin?service=" + service + "&remoteLoginUrl=" + encode("http://portal/in?x=1"),
                location(filter("remoteLoginUrl", "http://portal/in?x=1"), request("GET", "/app/page", null)));
        // redirectUrl /home replaces the requested path inside service, and renew=true is
        // appended.
        assertEquals(prefix + "/login?service=" + encode("http://localhost/app/home") + "&renew=true",
                location(filter("redirectUrl", "/home", "renew", "true"), request("GET", "/app/page", null)));

        DYCASFilter filter = filter();
        // With loginType=cs, userId and pwd stay inside the service URL and loginType leaves it.
        // All three are then appended after it. pwd "a&b" appears raw inside the encoded service
        // but as a%26b when appended.
        assertEquals(prefix + "/login?service=" + encode("http://localhost/app/page?userId=bob&pwd=a&b") + "&loginType=cs&userId=bob&pwd=a%26b",
                location(filter, request("GET", "/app/page", null, "loginType", "cs", "userId", "bob", "pwd", "a&b")));
        // back from CAS with a ticket, the CS login is validated, not sent to CAS again
        assertEquals(CasTestSupport.SERVER_NAME + "/app/page?userId=bob&pwd=secret",
                location(filter, request("GET", "/app/page", new MockHttpSession(), "userId", "bob", "pwd", "secret", "ticket", "ST-2")));
        // A request to /app/logout goes to CAS /logout, with the given service encoded.
        assertEquals(prefix + "/logout?service=" + service,
                location(filter, request("GET", "/app/logout", null, "service", "http://localhost/app/page")));

        // gateway: CAS sends a user without a CAS login back without a ticket, and the application gets no user
        filter = filter("gateway", "true");
        // The same session is reused so the second request, which has no ticket, goes through to
        // the application instead of being redirected again.
        MockHttpSession session = new MockHttpSession();
        assertEquals(prefix + "/login?service=" + service + "&gateway=true", location(filter, request("GET", "/app/page", session)));
        // The cast would fail on a null request, so this line also asserts that the request
        // reached the application.
        assertNull(((HttpServletRequest) run(filter, request("GET", "/app/page", session), new MockHttpServletResponse()).getRequest()).getRemoteUser());
    }

    @Test
    public void logoutRequestFromCasServerEndsRecordedSession() throws Exception {
        DYCASFilter filter = filter();
        MockHttpSession session = loggedInSession(filter);
        // The logout POST has no session of its own; the handler finds the logged-in session
        // through ST-1 in the SessionIndex element.
        MockHttpServletRequest request = request("POST", "/app/page", null);
        request.addParameter("logoutRequest", "<samlp:LogoutRequest xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol'>"
                + "<samlp:SessionIndex>ST-1</samlp:SessionIndex></samlp:LogoutRequest>");
        // The filter consumes the logout request: the application never sees it, the session is
        // invalidated and its mapping is removed.
        assertNull(run(filter, request, new MockHttpServletResponse()).getRequest());
        assertTrue(session.isInvalid());
        assertNull(DYSingleSignOutFilter.getSessionMappingStorage().getMappingIdBySessionId(session.getId()));
    }

    private static HttpServletRequest wrappedRequest(DYCASFilter filter) throws Exception {
        // The role attribute holds two values, Admin and user, which the wrapper compares role
        // names against.
        Map<String, Object> attributes = Collections.<String, Object>singletonMap("role", Arrays.asList("Admin", "user"));
        MockHttpSession session = new MockHttpSession();
        // Stores an assertion under the session key the CAS client reads, so these requests need
        // no ticket validation.
        session.setAttribute("_const_cas_assertion_", new AssertionImpl(new AttributePrincipalImpl("alice", attributes)));
        return (HttpServletRequest) run(filter, request("GET", "/app/page", session), new MockHttpServletResponse()).getRequest();
    }

    @Test
    public void roleCheckFollowsRoleAttributeAndIgnoreCase() throws Exception {
        // Matching is case-sensitive by default: Admin matches, while admin and guest do not.
        HttpServletRequest request = wrappedRequest(filter("roleAttribute", "role"));
        assertTrue(request.isUserInRole("Admin"));
        assertFalse(request.isUserInRole("admin"));
        assertFalse(request.isUserInRole("guest"));
        // ignoreCase helps only when roleAttribute names the attribute that holds the roles; with
        // another attribute or none set, no role matches.
        assertTrue(wrappedRequest(filter("roleAttribute", "role", "ignoreCase", "true")).isUserInRole("admin"));
        assertFalse(wrappedRequest(filter("roleAttribute", "other", "ignoreCase", "true")).isUserInRole("admin"));
        assertFalse(wrappedRequest(filter()).isUserInRole("Admin"));
    }

    @Test
    public void proxyTicketIsPutOnUrl() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The principal carries PGT-1 and a retriever aimed at the local server, which answers
        // PGT-1 with PT-1.
        session.setAttribute("_const_cas_assertion_", new AssertionImpl(new AttributePrincipalImpl("alice",
                Collections.<String, Object>emptyMap(), "PGT-1", new Cas20ProxyRetriever(prefix, "UTF-8"))));
        // PT-1 is added as another query parameter, and the expected URL also gains a slash after
        // the path (svc/app becomes svc/app/).
        assertEquals("http://svc/app/?a=1&ticket=PT-1",
                ProxyTicketUtil.getURLWithProxyTicket(request("GET", "/app/page", session), "http://svc/app?a=1"));
        // Without a session there is no assertion, and the expected result still ends in an empty
        // ticket= parameter.
        assertEquals("http://svc/app/?ticket=",
                ProxyTicketUtil.getURLWithProxyTicket(request("GET", "/app/page", null), "http://svc/app"));
    }
}
