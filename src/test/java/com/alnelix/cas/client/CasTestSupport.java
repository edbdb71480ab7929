package com.alnelix.cas.client;

import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * DYCASFilter as an application maps it, requests to it, and a CAS server that answers from the test.
 */
public final class CasTestSupport {
    public static final String SERVER_NAME = "http://localhost";

    /** Init params as name, value pairs, besides casServerUrlPrefix and serverName. */
    public static DYCASFilter filter(String casServerUrlPrefix, String... params) throws ServletException {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("casServerUrlPrefix", casServerUrlPrefix);
        config.addInitParameter("serverName", SERVER_NAME);
        for (int i = 0; i < params.length; i += 2) {
            config.addInitParameter(params[i], params[i + 1]);
        }
        DYCASFilter filter = new DYCASFilter();
        filter.init(config);
        return filter;
    }

    /** A request in the context /app; params as name, value pairs, also written into the query string. */
    public static MockHttpServletRequest request(String method, String uri, HttpSession session, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setContextPath("/app");
        request.setSession(session);
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
            query.append(query.length() == 0 ? "" : "&").append(params[i]).append('=').append(params[i + 1]);
        }
        request.setQueryString(query.length() == 0 ? null : query.toString());
        return request;
    }

    /** The application's chain: its getRequest() is null when the request did not reach it. */
    public static MockFilterChain run(DYCASFilter filter, MockHttpServletRequest request,
                                      MockHttpServletResponse response) throws IOException, ServletException {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain;
    }

    /** A session that DYSingleSignOutFilter recorded for the ticket, as on the request that brings it back from CAS. */
    public static MockHttpSession recordedSession(String ticket) throws IOException, ServletException {
        MockHttpSession session = new MockHttpSession();
        DYSingleSignOutFilter singleSignOut = new DYSingleSignOutFilter();
        singleSignOut.init(new MockFilterConfig());
        singleSignOut.doFilter(request("GET", "/app/page", session, "ticket", ticket), new MockHttpServletResponse(), new MockFilterChain());
        return session;
    }

    public static HttpServer casServer(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cas/", handler);
        server.start();
        return server;
    }

    public static String casServerUrlPrefix(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/cas";
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
