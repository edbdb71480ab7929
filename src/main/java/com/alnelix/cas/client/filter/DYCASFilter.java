/*
 * Reads the CAS server prefix and two comma-separated URL pattern lists from the filter's init
 * parameters into static fields. It then builds a fixed chain of four filters, each initialised
 * with the same config: single sign-out, authentication, ticket validation and request wrapping.
 * For each request a fresh FilterInvocation walks that chain and then hands off to the
 * application's chain. Static files and URLs that match ignoreCasFilterUrls skip the CAS chain
 * entirely.
 */
package com.alnelix.cas.client.filter;

import com.alnelix.cas.client.authentication.DYAuthenticationFilter;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;
import com.alnelix.cas.client.util.DYHttpServletRequestWrapperFilter;
import com.alnelix.cas.client.util.UrlUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;

/**
 * 应用在web.xml中映射到/*的CAS过滤器：静态文件和ignoreCasFilterUrls直接放行，
 * 其余请求依次经过单点登出、认证、票据校验和请求包装四个过滤器。
 */
public class DYCASFilter extends AbstractConfigurationFilter {
    /**
     * Static, so each init overwrites these for every instance in the JVM, and the public getters
     * expose them to code that holds no filter reference.
     */
    private static String casServerUrlPrefix;
    private static String[] includePatterns;
    private static String[] ignoreCasFilterUrls;

    private Filter[] filters;

    public static String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }

    public static String[] getIncludePatterns() {
        return includePatterns;
    }

    public static String[] getIgnoreCasFilterUrls() {
        return ignoreCasFilterUrls;
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        casServerUrlPrefix = getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null);
        // An absent or empty value becomes null, not an empty array, so readers of these fields
        // must check for null.
        includePatterns = splitPatterns(getPropertyFromInitParams(filterConfig, "includePatterns", ""));
        ignoreCasFilterUrls = splitPatterns(getPropertyFromInitParams(filterConfig, "ignoreCasFilterUrls", ""));
        // Order matters: the single sign-out filter handles a CAS logoutRequest and stops before
        // authentication could redirect it, and validation runs before the wrapper.
        filters = new Filter[] {new DYSingleSignOutFilter(), new DYAuthenticationFilter(),
                new Cas20ProxyReceivingTicketValidationFilter(), new DYHttpServletRequestWrapperFilter()};
        // All four filters receive the same FilterConfig, so one set of init parameters configures
        // all of them.
        for (Filter filter : filters) {
            filter.init(filterConfig);
        }
    }

    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // A new invocation per request, because it holds its own position in the chain; a shared
        // one would skip filters across requests.
        final FilterInvocation filterInvocation = new FilterInvocation(request, chain, filters);
        final String url = UrlUtils.getFullRequestUrl(filterInvocation);
        // Bypassed requests go straight to the application's chain, so no CAS filter runs and no
        // session is created.
        if (UrlUtils.isStaticFile(url) || UrlUtils.matchIgnoreCasFilterUrls(url)) {
            chain.doFilter(request, response);
        } else {
            filterInvocation.doFilter(request, response);
        }
    }

    public void destroy() {
        for (Filter filter : filters) {
            filter.destroy();
        }
    }

    /**
     * Example: " a, b ,c" gives ["a", "b", "c"]; null or "" gives null; ",," keeps empty strings.
     */
    private static String[] splitPatterns(final String value) {
        if (CommonUtils.isEmpty(value)) {
            return null;
        }
        final String[] patterns = value.split(",");
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = patterns[i].trim();
        }
        return patterns;
    }
}
