/*
 * Redirects a user who clicks login to the CAS server's login page, with the page to return to as
 * the service parameter. First an anonymous=true flag is cut from the service URL. The CAS prefix
 * comes from DYCASFilter or, when that is null, from this server's URL plus the configured CAS
 * application name.
 */
package com.alnelix.cas;

import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.util.CasClientConfig;
import com.alnelix.cas.client.util.UrlUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理界面点击登录
 */
public class Login extends HttpServlet {
    private static Log log = LogFactory.getLog(Login.class);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String service = request.getParameter("service");
        // 去掉service中的anonymous=true参数
        if (service.contains("&")) {
            // For example, "/app/p?anonymous=true&x=1" becomes "/app/p?x=1".
            if (service.contains("anonymous=true&"))
                service = service.replace("anonymous=true&", "");
            else if (service.contains("?anonymous=true"))
                service = service.replace("?anonymous=true", "");
        } else {
            // For example, "/app/p?anonymous=true" becomes "/app/p".
            if (service.contains("?anonymous=true"))
                service = service.replace("?anonymous=true", "");
        }
        String casServiceUrl = DYCASFilter.getCasServerUrlPrefix();
        if (casServiceUrl == null)
            casServiceUrl = UrlUtils.getServerUrl(request) + "/"
                    + CasClientConfig.casApplicationName;
        // The service is URL-encoded so that its own ? and & stay inside the service value.
        String redirectUrl = casServiceUrl + "/login?service=" + URLEncoder.encode(service, "UTF-8");
        log.debug("手动点击登录URL:" + service);
        response.sendRedirect(redirectUrl);
    }
}
