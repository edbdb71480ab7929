/*
 * Serves as the FilterChain handed to each CAS filter. Each doFilter call advances position and
 * calls the next filter with this object as its chain. Once every filter has been passed, it calls
 * the container's chain.
 */
package com.alnelix.cas.client.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 一次请求经过DYCASFilter的过程：依次调用各CAS过滤器，最后交给应用的过滤器链。
 */
public class FilterInvocation implements FilterChain {
    private final ServletRequest request;
    private final FilterChain chain;
    private final Filter[] filters;
    /**
     * Mutable and unsynchronised; one instance serves exactly one request.
     */
    private int position = 0;

    public FilterInvocation(ServletRequest request, FilterChain chain, Filter[] filters) {
        this.request = request;
        this.chain = chain;
        this.filters = filters;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (position < filters.length) {
            // With four filters, calls at positions 0 to 3 run those filters and the fifth call
            // reaches chain; a filter that does not call doFilter ends the request.
            filters[position++].doFilter(request, response, this);
        } else {
            chain.doFilter(request, response);
        }
    }
}
