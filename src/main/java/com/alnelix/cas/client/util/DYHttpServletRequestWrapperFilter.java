/*
 * Servlet filter that turns the CAS assertion left by earlier filters into application session
 * state and request identity. doFilter reads the principal from the session, or from the request
 * when there is no session, together with an "excludeURL" flag set upstream. On protected URLs
 * with a principal, it records the user through the configured CasUserService and passes on a
 * request wrapper that answers getUserPrincipal, getRemoteUser and isUserInRole from that
 * principal. On excluded URLs, or when nobody is logged in, the original request passes through
 * unchanged. It refreshes the user session only when the existing session already holds a
 * non-anonymous USER_ID and the request is not an AJAX call.
 */
package com.alnelix.cas.client.util;

import com.alnelix.cas.client.service.CasUserService;

import java.io.IOException;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * Implementation of the servlet spec to allow the container to drive CAS behavior.  The idea is that since the Filter
 * has already placed an Assertion in the session, we can simply retrieve it in this Filter and wrap the original
 * HttpServletRequest to make methods like getRemoteUser() work.
 * <p>
 * To use, define a filter in web.xml:
 * <pre>
 * &lt;filter&gt;
 *    &lt;filter-name&gt;CasHttpServletRequestWrapperFilter&lt;/filter-name&gt;
 *    &lt;filter-class&gt;com.alnelix.cas.client.util.DYHttpServletRequestWrapperFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 *
 * &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;CasHttpServletRequestWrapperFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * </pre>
 */
public final class DYHttpServletRequestWrapperFilter extends AbstractConfigurationFilter {

	/**
	 * Name of the principal attribute that isUserInRole reads; when it is left blank, every role
	 * check returns false.
	 */
	private String roleAttribute;

	/**
	 * Parsed from the init parameter, so any value other than "true" (case-insensitive) means
	 * case-sensitive role matching.
	 */
	private boolean ignoreCase;
    
    private CasUserService casUserService;

	/**
	 * The user service comes from CasClientConfig, not from filter init params, and is created
	 * only when casUserServiceImpl is non-empty; doFilter and isNeedResetSession call it without a
	 * null check, so that setting is required.
	 */
	public void init(final FilterConfig filterConfig) throws ServletException {
		this.roleAttribute = getPropertyFromInitParams(filterConfig, "roleAttribute", null);
		this.ignoreCase = Boolean.parseBoolean(getPropertyFromInitParams(filterConfig, "ignoreCase", "false"));
		String casUserServiceImpl = CasClientConfig.casUserServiceImpl;
		if (casUserServiceImpl != null && !casUserServiceImpl.equals("")) {
			this.casUserService = (CasUserService) InstanceUtil.instance(casUserServiceImpl.trim());
		}
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		final HttpServletRequest sr = (HttpServletRequest) servletRequest;
		
		final AttributePrincipal principal = retrievePrincipalFromSessionOrRequest(servletRequest);

		// An earlier filter must set this attribute; unboxing it in the next test throws
		// NullPointerException when it is absent.
		Boolean isExcludeUrl = (Boolean) sr.getAttribute("excludeURL");
		
		if (isExcludeUrl || principal == null) { // 不需要认证的URL，或未登录（gateway）
			// The reset check runs even when principal is null, and the request.getSession() call
			// inside it creates a session if none exists.
			boolean isNeedResetSession = this.isNeedResetSession(sr);
			
			if (isNeedResetSession && principal != null) {
				String userId = principal.getName();
	            log.info("userId[" + userId + "]");
	            casUserService.createUserSession(sr.getSession(), userId);
	            log.info("put userId into Session Attribute [USER_ID].");
			}
			filterChain.doFilter(servletRequest, servletResponse);
		} else { // 需要认证的URL
			String userId = principal.getName();
            log.info("userId[" + userId + "]");
            casUserService.createUserSession(sr.getSession(), userId);       
            log.info("put userId [token] into Session Attribute [USER_ID].");

			// Only this branch wraps the request, so container role and user lookups reflect CAS
			// identity on protected URLs only.
			filterChain.doFilter(new CasHttpServletRequestWrapper(sr, principal),
					servletResponse);
		}
	}

	/**
	 * 是否重置Session
	 */
	private boolean isNeedResetSession(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String userId = (String) session.getAttribute("USER_ID");

		// Any value of this header counts as AJAX; the header's content is not checked.
		boolean isAjaxRequest = request.getHeader("x-requested-with") != null;

		// All three conditions must hold: the session already has USER_ID, the service does not
		// treat it as anonymous, and the request is not AJAX.
		if (userId != null && !casUserService.isAnonymousUser(session) && !isAjaxRequest) {// 即当前Session有用户
			return true;
		} else {
			return false;
		}
	}
	
	public void destroy() {
		// nothing to do
	}

	/**
	 * Pulls the {@link java.security.Principal} from the assertion stored in the Session or the HttpServletRequest. If
	 * this is null, then anonymous access is assumed.
	 * 
	 * @param servletRequest the Servlet Request.
	 * @return the AttributePrincipal or null.
	 */
	protected AttributePrincipal retrievePrincipalFromSessionOrRequest(final ServletRequest servletRequest) {
		final HttpServletRequest request = (HttpServletRequest) servletRequest;
		// getSession(false) avoids creating a session just to read the assertion; without a
		// session, the assertion is looked for in request attributes instead.
		final HttpSession session = request.getSession(false);
						
		final Assertion assertion = (Assertion) (session == null
				? request.getAttribute("_const_cas_assertion_")
				: session.getAttribute("_const_cas_assertion_"));

		return assertion == null ? null : assertion.getPrincipal();
	}

	/**
	 * Inner (non-static) class, so it reads roleAttribute and ignoreCase from the enclosing filter
	 * at call time.
	 */
	final class CasHttpServletRequestWrapper extends HttpServletRequestWrapper {

		private final AttributePrincipal principal;

		CasHttpServletRequestWrapper(final HttpServletRequest request, final AttributePrincipal principal) {
			super(request);
			this.principal = principal;
		}

		@Override
        public Principal getUserPrincipal() {
			return this.principal;
		}

		@Override
        public String getRemoteUser() {
			return this.principal != null ? principal.getName() : null;
		}

		/**
		 * Checks the configured role attribute of the principal against the given role.
		 */
		@Override
		public boolean isUserInRole(final String role) {
			if (CommonUtils.isBlank(role)) {
				log.debug("No valid role provided.  Returning false.");
				return false;
			}

			if (this.principal == null) {
				log.debug("No Principal in Request.  Returning false.");
				return false;
			}

			if (CommonUtils.isBlank(DYHttpServletRequestWrapperFilter.this.roleAttribute)) {
				log.debug("No Role Attribute Configured. Returning false.");
				return false;
			}

			// A missing attribute yields null, and rolesEqual then returns false in both matching
			// modes.
			final Object value = principal.getAttributes().get(DYHttpServletRequestWrapperFilter.this.roleAttribute);

			// For a collection, each element is compared. Example: roles ["admin","user"] with
			// ignoreCase=true gives isUserInRole("ADMIN") true. With ignoreCase=false, no element
			// matches and the fall-through comparison against the whole list is also false.
			if (value instanceof Collection<?>) {
				for (final Iterator<?> iter = Collection.class.cast(value).iterator(); iter.hasNext();) {
					if (rolesEqual(role, iter.next())) {
						log.debug("User [" + getRemoteUser() + "] is in role [" + role + "]: " + true);
						return true;
					}
				}
			}

			final boolean isMember = rolesEqual(role, value);

			log.debug("User [" + getRemoteUser() + "] is in role [" + role + "]: " + isMember);

			return isMember;
		}

		private boolean rolesEqual(String given, Object candidate) {
			// Case-insensitive mode compares candidate.toString(). Case-sensitive mode uses
			// String.equals, which is false for a null candidate or one that is not a String.
			return DYHttpServletRequestWrapperFilter.this.ignoreCase ? candidate != null && given.equalsIgnoreCase(candidate.toString())
					: given.equals(candidate);
		}
	}
}
