/*
 * Builds a link to another service that carries a CAS proxy ticket. The ticket is requested from
 * the principal in the current assertion, taken from the session or, when there is no session,
 * from request attributes.
 */
package com.alnelix.cas.client.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

/**
 * 获取代理ticket（PT）
 */
public class ProxyTicketUtil {

	public static Logger logger = Logger.getLogger(ProxyTicketUtil.class);
	
	/**
	 * 获取被代理方的proxyTicket
	 */
	private static String getProxyTicket(ServletRequest servletRequest,String service) {		
		logger.debug("get proxy ticket for: " + service);
		if(service == null)
			return null;
		String ticket = null;
		// Any failure, including a missing assertion that makes getPrincipal throw
		// NullPointerException, is logged and becomes null.
		try{
			HttpServletRequest request = (HttpServletRequest)servletRequest;
			final HttpSession session = request.getSession(false);
			
			final Assertion assertion = (Assertion) (session == null
					? request.getAttribute("_const_cas_assertion_")
					: session.getAttribute("_const_cas_assertion_"));
			final AttributePrincipal principal = assertion.getPrincipal();
			ticket = principal.getProxyTicketFor(service);
			logger.debug("get ticket success");
			return ticket;
		}catch(Exception e){
			logger.error("get proxy ticket failed for: " + service, e);
			return null;
		}
	}

	public static String getURLWithProxyTicket(ServletRequest servletRequest,
			String service) {	
		if(service == null)
			return null;
		String params = null;
		String url = service;
		if(service.indexOf("?") != -1){
			params = service.substring(service.indexOf("?"));
			url = service.substring(0, service.indexOf("?"));
		}
		if(!url.endsWith("/")){
			url = url + "/";
		}
		String ticket = getProxyTicket(servletRequest,url);
		String urlWithProxyTicket = null;
		if(params == null){
			urlWithProxyTicket = url + "?ticket=";
		}else{
			urlWithProxyTicket = url + params + "&ticket=";
		}

		if(ticket != null){
			return urlWithProxyTicket + ticket;
		}else{
			return urlWithProxyTicket;
		}
	}

}
