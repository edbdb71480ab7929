/*
 * Wraps the CAS client's SingleSignOutHandler around one static mapping storage that every
 * instance shares. A request carrying a ticket has its session recorded under that ticket and then
 * continues. A logout request from the CAS server has its session destroyed and goes no further
 * down the chain.
 */
package com.alnelix.cas.client.session;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.session.SingleSignOutHandler;
import org.jasig.cas.client.util.AbstractConfigurationFilter;

/**
 * 单点登出过滤器：记录票据与会话的映射，收到CAS服务器的logoutRequest时使对应会话失效。
 */
public final class DYSingleSignOutFilter extends AbstractConfigurationFilter {
    /**
     * Static, so the storage outlives any one filter instance and can be read through
     * getSessionMappingStorage, as the tests do.
     */
    private static final SessionMappingStorage sessionMappingStorage = new DYHashMapBackedSessionMappingStorage();

    private final SingleSignOutHandler handler = new SingleSignOutHandler();

    public static SessionMappingStorage getSessionMappingStorage() {
        return sessionMappingStorage;
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        // Set before init so the handler records into the shared storage.
        handler.setSessionMappingStorage(sessionMappingStorage);
        handler.init();
    }

    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                         final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (handler.isTokenRequest(request)) {
            handler.recordSession(request);
        } else if (handler.isLogoutRequest(request)) {
            handler.destroySession(request);
            // Returning without calling the chain means the logout POST reaches neither the
            // authentication filter nor the application.
            return;
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Empty, so the static storage keeps its mappings after the filter is destroyed.
     */
    public void destroy() {
    }
}
