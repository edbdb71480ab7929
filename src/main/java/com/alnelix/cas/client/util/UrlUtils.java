/*
 * URL helpers used by the CAS filters. They build a request's scheme-host-port base and test URLs
 * against the include, exclude and ignore pattern lists held statically by DYCASFilter and
 * DYAuthenticationFilter. They also detect static resources by file extension. Both matchPatterns
 * and isStaticFile first normalise the URL by dropping the query string, path parameters and one
 * trailing slash.
 */
package com.alnelix.cas.client.util;

import com.alnelix.cas.client.authentication.DYAuthenticationFilter;
import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.filter.FilterInvocation;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class UrlUtils {

	public static Log log = LogFactory.getLog(UrlUtils.class);

	public static Logger logger = Logger.getLogger(UrlUtils.class);

	/**
	 * Get full Request URL
	 * 
	 * @param filterInvocation
	 *            HTTP Request Context
	 * @return Full Request URL without Query String
	 */
	public static String getFullRequestUrl(FilterInvocation filterInvocation) {
		HttpServletRequest request = (HttpServletRequest) filterInvocation.getRequest();
		String url = request.getRequestURL().toString();
		return url;
	}

	public static String getServerUrl(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		URL serverHost = null;
		try {
			URL requestUrl = new URL(url);
			String host = requestUrl.getHost();
			serverHost = new URL(requestUrl.getProtocol(), host, requestUrl.getPort(), "");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return serverHost.toString();
	}

	public static boolean matchIncludePatterns(String url) {
		String[] includePatterns = DYCASFilter.getIncludePatterns(); // 需要认证的URl
		boolean matcherResult = matchPatterns(url, includePatterns);
		return matcherResult;
	}

	public static boolean matchExcludePatterns(String url) {
		String[] excludePatterns = DYAuthenticationFilter.excludePatterns; // 不需要认证的URl
		boolean matcherResult = matchPatterns(url, excludePatterns);
		logger.debug("判断是否运行匿名访问 url:[" + url + "] matcherResult:[" + matcherResult + "]");
		return matcherResult;
	}

	public static boolean matchIgnoreCasFilterUrls(String url) {
		String[] ignoreCasFilterUrls = DYCASFilter.getIgnoreCasFilterUrls(); // 不需要CasFilter过滤的URl
		boolean matcherResult = matchPatterns(url, ignoreCasFilterUrls);
		return matcherResult;
	}

	/**
	 * 模式数组匹配
	 * 
	 * @param url
	 *            传入的url
	 * @param patterns
	 *            模式数组
	 * @return(true/false)
	 */
	private static boolean matchPatterns(String url, String[] patterns) {
		if (StringUtils.isNotEmpty(url)) {

			if (url.indexOf("?") != -1) // 参数
				url = url.substring(0, url.indexOf("?"));
			url = removePathParameters(url);
			if (url.endsWith("/"))
				url = url.substring(0, url.lastIndexOf("/"));

			if (patterns != null && patterns.length > 0) {
				String patternPart = "";
				String urlDirectory = "";
				for (String pattern : patterns) {
					if (pattern.trim().equals("/")) { // 适用首页
						String[] segments = url.split("/");
						if (segments.length == 4) { // 首页
							return true;
						}
					} else if (pattern.trim().equals("*")) { // 匹配所有
						return true;
					} else if (pattern.trim().startsWith("*")) {
						// The suffix is cut from the untrimmed pattern, so surrounding spaces stay
						// part of the suffix.
						patternPart = pattern.substring(1);
						if (url.endsWith(patternPart)) {
							return true;
						}
					} else if (pattern.trim().endsWith("*")) { // 适用于/listTasks/*
						patternPart = pattern.substring(0, pattern.length() - 1);
						// The directory is everything up to and including the last "/". In the
						// main example, the trailing slash is removed first, so the directory
						// ".../csm/resource/1/" ends with "resource/1/" and matches.
						urlDirectory = url.substring(0, url.lastIndexOf("/") + 1);
						if (urlDirectory.endsWith(patternPart)) {
							return true;
						}
					} else { // 普通匹配
						if (url.endsWith(pattern.trim())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断是否为静态文件
	 */
	public static boolean isStaticFile(String url) {
		String[] posts = { ".css", ".js", ".html", ".swf", ".png", ".jpg", ".gif", ".json", ".xap",".woff" };
		
		if (StringUtils.isNotEmpty(url)) {

			if (url.indexOf("?") != -1) // 参数
				url = url.substring(0, url.indexOf("?"));
			url = removePathParameters(url);
			if (url.endsWith("/"))
				url = url.substring(0, url.lastIndexOf("/"));

			url = url.substring(url.lastIndexOf("/") + 1); // 去掉"/"之前的
			if (url != null && !url.equals("")) {
				for (String post : posts) {
					if (url.toLowerCase().endsWith(post)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 去掉路径参数（如 ";jsessionid=..."）
	 */
	private static String removePathParameters(String url) {
		// Removes each ";" together with everything up to the next "/", so parameters on inner
		// path segments are removed as well.
		return url.replaceAll(";[^/]*", "");
	}

	public static void main(String[] args) {
		String[] patterns = { "resource/1/*" };
		String url = "http://127.0.0.1:8080/csm/resource/1/E455A1464616161C6164646/";
		boolean result = UrlUtils.matchPatterns(url, patterns);
		System.out.println(result);
	}
}
