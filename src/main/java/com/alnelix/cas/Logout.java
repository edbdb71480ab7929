/*
 * Ends the local session and sends the browser to the CAS server's logout page. The session, if
 * there is one, is first dropped from the single sign-out mapping storage held by
 * DYSingleSignOutFilter and then invalidated. An error there is only logged, so the redirect still
 * happens. Every request parameter except ticket is forwarded on the logout URL, and the CAS
 * prefix is found the same way as in the login servlet.
 */
package com.alnelix.cas;

import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;
import com.alnelix.cas.client.util.CasClientConfig;
import com.alnelix.cas.client.util.UrlUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * 处理登出地址
 */
public class Logout extends HttpServlet {
    private static Log log = LogFactory.getLog(Logout.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {
        String loginType = request.getParameter("loginType");
        // 移除session映射并使session失效
        SessionMappingStorage sessionMappingStorage = DYSingleSignOutFilter.getSessionMappingStorage();
        // Passing false keeps a new session from being created just to be invalidated.
        HttpSession session = request.getSession(false);
        try {
            if (session != null) {
                String sessionId = session.getId();
                sessionMappingStorage.removeBySessionById(sessionId);
                session.invalidate();
            }

        } catch (Exception e) {
            log.error("手动登出时，移除session报错！", e);
        }
        String casServiceUrl = DYCASFilter.getCasServerUrlPrefix();
        if (casServiceUrl == null)
            casServiceUrl = UrlUtils.getServerUrl(request) + "/"
                    + CasClientConfig.casApplicationName;
        String redirectUrl = casServiceUrl + "/logout";

		/* 多参数登出判断及处理代码 */
        Map map = request.getParameterMap();
        StringBuilder sb = new StringBuilder("");
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String pName = (String) entry.getKey();
            String[] pValues = (String[]) entry.getValue();
            // Only the first value of a repeated parameter is forwarded.
            String pValue = pValues[0];
            String para = "";
            // For example, service=s, ticket=T and loginType=cs yield
            // ".../logout?service=s&loginType=cs", in the map's iteration order, with each value
            // URL-encoded.
            if (pName.equals("ticket")) {//去除ticket参数
                continue;
            } else {
                para = pName + "=" + URLEncoder.encode(pValue, "UTF-8");
            }
            sb.append(para);
            sb.append("&");
        }

        String parameters = "";
        if (sb.length() > 0) {
            // The trailing & is dropped; with no parameters left, the URL stays a bare "/logout".
            parameters = sb.substring(0, sb.length() - 1);
            redirectUrl = redirectUrl + "?" + parameters;
        }

        // A failed redirect is logged rather than thrown.
        try {
            log.debug("登出URL:" + redirectUrl);
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            log.error("Logout wrong!", e);
        }
    }
}
