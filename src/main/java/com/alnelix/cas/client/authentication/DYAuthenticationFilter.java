/*
 * Acts as a CAS authentication filter that also lets users in anonymously. initInternal reads
 * configuration from filter init parameters and CasClientConfig: the remote login address, the
 * renew and gateway flags, the anonymous-allowed URL patterns (kept in the static
 * excludePatterns), a post-login return path, and the user-session and push services, which are
 * built by class name. For each request, doFilter passes proxy callbacks and already-logged-in or
 * excluded requests straight through. It then asks dealAnonymousLogin whether CAS login is needed,
 * and creates an anonymous user session when it isn't. Otherwise the request continues only when
 * the session holds a CAS assertion or the request carries a ticket; the rest are redirected to
 * CAS login, or answered with a JSON timeout when they are AJAX calls.
 */
package com.alnelix.cas.client.authentication;

import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.service.CASPushInfoService;
import com.alnelix.cas.client.service.CasUserService;
import com.alnelix.cas.client.util.CasClientConfig;
import com.alnelix.cas.client.util.InstanceUtil;
import com.alnelix.cas.client.util.UrlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.jasig.cas.client.authentication.DefaultGatewayResolverImpl;
import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * 支持匿名登录的CAS认证过滤器
 */
public class DYAuthenticationFilter extends AbstractCasFilter {
    /**
     * Instance log4j logger; the log used elsewhere in this class is inherited from the
     * superclass.
     */
    Logger logger = Logger.getLogger(DYAuthenticationFilter.class);
    //推送
    private static CASPushInfoService pushService;
    //用户会话服务
    private CasUserService casUserService;

    public final void setProxyReceptorUrl(
            final String proxyReceptorUrl) {
        this.proxyReceptorUrl = proxyReceptorUrl;
    }

    /**
     * Requests whose URI ends with this path skip the filter entirely; initInternal defaults it to
     * /proxyCallback.
     */
    private String proxyReceptorUrl;


    /**
     * Static, so callers get the push service of the last instance configured with
     * casPushInfoImpl; it is null until such an instance initializes.
     */
    public static CASPushInfoService getPushInfoService() {
        return pushService;
    }

    public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    public final void setGatewayStorage(
            final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

    /**
     * Only delegates; the configuration work happens in initInternal.
     */
    public void init() {
        super.init();
    }


    /**
     * renew and gateway are passed to CommonUtils.constructRedirectUrl when the CAS login URL is
     * built; both start false and are overwritten from init parameters.
     */
    private boolean renew = false;

    private boolean gateway = false;

    /**
     * Records whether a service URL was already sent through a gateway request; it is replaced
     * when gatewayStorageClass is configured.
     */
    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();

    //允许匿名访问的URL配置
    public static String[] excludePatterns;

    /**
     * Path under the context root that CAS sends users back to after login instead of the
     * requested page; an empty value means no override.
     */
    private String redirectUrl;

    /**
     * When non-empty, login goes to the CAS /remoteLogin endpoint, and this address is appended
     * under remoteLoginUrlParameterName.
     */
    private String remoteLoginUrl;
    private String remoteLoginUrlParameterName = "remoteLoginUrl";

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // When the superclass says init configuration is ignored, nothing is loaded and the field
        // defaults stay in place.
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);

            //远端登录地址，未配置时取全局配置
            remoteLoginUrl = getPropertyFromInitParams(filterConfig,
                    "remoteLoginUrl", "");
            // A missing or empty init parameter falls back to the global CasClientConfig value.
            if (remoteLoginUrl == null || remoteLoginUrl.equals("")) {
                remoteLoginUrl = CasClientConfig.remoteLoginUrl;
            }

            setRenew(parseBoolean(getPropertyFromInitParams(filterConfig,
                    "renew", "false")));
            log.trace("Loaded renew parameter: " + this.renew);


            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig,
                    "gateway", "false")));
            log.trace("Loaded gateway parameter: " + this.gateway);
            // Comma-separated list of URL patterns that may be used anonymously.
            String ep = getPropertyFromInitParams(filterConfig,
                    "excludePatterns", "");
            //针对特定项目添加允许匿名登录的应用
            if (CasClientConfig.projectID != null && "PROJECT_ZHEJIANG".equals(CasClientConfig.projectID)) {
                logger.info("示例客户项目：添加允许匿名登录的应用");
                // For one configured project id, this fixed list replaces whatever excludePatterns
                // init parameter was given.
                ep = "loadClassify.action,checkHasLogon.action,onClientBeyongLimitPageClose.action,loop.action,/,logon.action,index.action,loadClassify.action,loadPictureConfig.action,loadNotice.action,loadShandongNotice.action,loadMessage.action,loadSubjectConfig.action,loadHotClassify.action,loadHotConfig.action,loadTopConfigInfo.action,loadTopPublish.action,loadTopConfigInfoForList.action"
                        + ",loadResourceBasicInfo.action,loadExistedDownloadCar.action,sendPost2Mam.action"
                        + ",toSearch.action, loadRecommendResource.action, initConditionTree.action, loadUserTopTenViewRecord.action"
                        + ", loadSearchTips.action,search.action,loadGuessWords.action,loadSubjectsWithSameSearchConditions.action,loadMediaUrlLowInfo.action"
                        + ", loadMetaData.action,loadSearchHistory.action, loadQuickviewMetaData.action, loadPinYinGuessWords.action"
                        + ",simpleSearch.action"
                        + ",initProjectConditions.action,projectTree.action,queryByProjectID.action,toProject.action,loadAllProjectsByParent.action,toSubject.action,initSubjectConditions.action"
                        + ",loadSubjectsTreeView.action,loadItemsBySubjectID.action,loadParentIdsWithRecursion.action,"
                        + "querySubject.action"
                        + ",toHot.action,loadRanklistItems.action"
                        + ",toDetail.action,loadFileInfo.action,picResourceDetail.action,docResourceDetail.action,vaResourceDetail.action,colResourceDetail.action,loadProbSegs.action,loadNewsList.action,loadLogs.action,loadScripts.action,loadVaPlayInfo.action,loadKeyFramesPage.action"
                        + ",loadComments.action,loadDownloadTasks.action"
                        + ",loadChildResource.action"
                        + ",listSeriesResources.action"
                        + ",loadRelatedType.action"
                        + ",loadMoreRelatedResource.action"
                        + ",queryKeyFrameData.action"
                        + ",loadPointReport.action"
                        + ",addPoint.action"
                        + ",loadCopyright.action"
                        + ",sl-test-simple"
                        + ",queryCascadeByLWID.action,queryAttrsByLWID.action,queryColumnByChannel.action"
                ;
                logger.info("示例客户项目允许匿名登录的应用：" + ep);
            }


            // Each entry is trimmed, so " loadRecommendResource.action" becomes
            // "loadRecommendResource.action". When the list is empty, the static excludePatterns
            // keeps its earlier value, which is null until some instance sets it.
            if (CommonUtils.isNotEmpty(ep)) {
                final String[] rawPatterns = ep.split(",");
                excludePatterns = new String[rawPatterns.length];
                for (int i = 0; i < rawPatterns.length; i++) {
                    excludePatterns[i] = rawPatterns[i].trim();
                }
            }

            // Defaults to empty, which getRedirectServiceUrl treats as no return-path override.
            redirectUrl = getPropertyFromInitParams(filterConfig,
                    "redirectUrl", "");


            final String gatewayStorageClass = getPropertyFromInitParams(filterConfig,
                    "gatewayStorageClass", null);

            // The class is loaded by name and built with its no-argument constructor; any failure
            // aborts filter initialization with a ServletException.
            if (gatewayStorageClass != null) {
                try {
                    this.gatewayStorage = (GatewayResolver) Class.forName(gatewayStorageClass).newInstance();
                } catch (Exception e) {
                    log.error(e, e);
                    throw new ServletException(e);
                }
            }
            String casUserServiceImpl = CasClientConfig.casUserServiceImpl;
            if (casUserServiceImpl != null && !casUserServiceImpl.equals("")) {

                // Built only when a CasUserService class name is configured globally; doFilter and
                // needLogin use it to create and inspect user sessions.
                casUserService = (CasUserService) InstanceUtil.instance(casUserServiceImpl.trim());
            }

            String casPushInfoImpl = getPropertyFromInitParams(filterConfig, "casPushInfoImpl", null);
            if (casPushInfoImpl != null) {
                // Assigned to the static field, so it replaces the push service of any earlier
                // instance.
                pushService = (CASPushInfoService) InstanceUtil.instance(casPushInfoImpl.trim());
            }


            this.setProxyReceptorUrl(getPropertyFromInitParams(filterConfig, "proxyReceptorUrl", "/proxyCallback"));
            log.trace("Setting DYAuthenticationFilter proxyReceptorUrl parameter: " + this.proxyReceptorUrl);
        }
    }

    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                               final FilterChain filterChain) throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        String requestUri = request.getRequestURI();
        // The query string without the ticket is computed up front because the forwarded-host
        // branch rebuilds the service URL from it.
        String parameters = this.getParameterString(request, response);

        // Proxy callbacks pass through before any session is touched.
        if (CommonUtils.isNotEmpty(this.proxyReceptorUrl) && requestUri.endsWith(this.proxyReceptorUrl)) {
            filterChain.doFilter(request, response);
            return;
        }


        // getSession() creates a session when none exists, so anonymous and CAS state can be
        // stored on it below.
        final HttpSession session = request.getSession();

        // The user is already logged in as a real user, or the request was marked excluded
        // earlier, so it continues without CAS.
        if (!needLogin(request)) {
            request.setAttribute("excludeURL", true);
            log.info("userId in session: " + session.getAttribute("USER_ID"));
            filterChain.doFilter(request, response);
        } else {

            //处理匿名登录
            Boolean[] array = dealAnonymousLogin(filterChain, request, response);
            Boolean isAnonymous = array[1];
            // When no CAS login is needed, an anonymous user session is created only if the
            // session has no USER_ID yet, and the push service is told about the anonymous login.
            if (!array[0]) {
                String userId = (String) session.getAttribute("USER_ID");
                if (userId == null) {
                    casUserService.createUserSession(session, "anonymous");
                    onSuccessfullLogin("anonymous", request);
                }
                // Marking the request excluded makes needLogin return false if this filter sees
                // the same request object again.
                request.setAttribute("excludeURL", true);
                filterChain.doFilter(request, response);
                return;
            }

            request.setAttribute("excludeURL", false);

            // An assertion stored in the session by earlier CAS ticket validation means the user
            // is already authenticated.
            final Assertion assertion = session != null ? (Assertion) session.getAttribute("_const_cas_assertion_") : null;
            if (assertion != null) {
                logger.info("------------------------assertion is not null, session ID:" + session.getId());
                filterChain.doFilter(request, response);
                return;
            }
            logger.info("------------------------assertion is null, session ID:" + session.getId());

            String serviceUrl = "";
            if (request.getHeader("x-forwarded-for") != null && request.getHeader("X-Forwarded-Host") != null) {
                String host = request.getHeader("X-Forwarded-Host");
                if (host.endsWith("/"))
                    host = host.substring(0, host.length() - 1);
                if (parameters != null && parameters != "") {
                    serviceUrl = (request.isSecure() ? "https://" : "http://") + host + requestUri + "?" + parameters;
                } else {
                    serviceUrl = (request.isSecure() ? "https://" : "http://") + host + requestUri;
                }
                logger.info("Apache forwarding!");
            } else {
                // Otherwise the CAS library builds the service URL from the request.
                serviceUrl = this.constructServiceUrl(request, response);
            }
            System.out.println("------------------------service url:" + serviceUrl);

            // A service URL containing "logout?" is sent to CAS logout instead of login.
            if (serviceUrl.indexOf("logout?") > -1) {
                String redirectUrl = getCasLogoutUrl(request);
                response.sendRedirect(redirectUrl);
                return;
            }
            final String ticket = CommonUtils.safeGetParameter(request,
                    getArtifactParameterName());
            // True when the gateway resolver already recorded a gateway attempt for this service
            // URL.
            final boolean wasGatewayed = this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

            //CS端携带用户名密码直接登录时也需重定向到CAS
            String userId = request.getParameter("userId");

            // Redirects to CAS when there is no ticket and either no gateway was tried yet or a
            // userId parameter is present, so a client sending credentials is always passed on to
            // CAS.
            if (!CommonUtils.isNotBlank(ticket) && (!wasGatewayed || userId != null)) {
                logger.debug("no ticket and no assertion found");

                final String urlToRedirectTo = getRedirectToCasUrl(request, serviceUrl, isAnonymous);

                // A request counts as AJAX when it has the x-requested-with header; the JSON reply
                // below also needs that header's value to equal XMLHttpRequest, ignoring case.
                boolean isAjaxRequest = request.getHeader("x-requested-with") != null;
                boolean isTimeOut = false;

                if (isAjaxRequest) {
                    isTimeOut = request.getHeader("x-requested-with").equalsIgnoreCase("XMLHttpRequest");
                }
                logger.info("request.getParameter(\"app\"); " + request.getParameter("app"));
                // Such a caller gets a "sessionstatus: timeout" header and a body like
                // {"success":false,"timeout":true,"redirectUri":"..."} so the page can redirect
                // itself. Anonymous requests and those with app=true get the plain redirect
                // instead.
                if (!isAnonymous && isAjaxRequest && isTimeOut
                        && !"true".equals(request.getParameter("app"))) { //ajax & session timeout
                    response.setHeader("sessionstatus", "timeout");
                    PrintWriter out = response.getWriter();
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("success", false);
                    jsonObject.put("timeout", true);
                    jsonObject.put("redirectUri", urlToRedirectTo);
                    // 日志中隐藏密码
                    log.info("resultString:" + jsonObject.toString().replaceAll("([?&]pwd=)[^&\"]*", "$1***"));
                    out.print(jsonObject.toString());
                    out.flush();
                    out.close();
                } else {
                    // 日志中隐藏密码
                    logger.info("urlToRedirectTo:" + urlToRedirectTo.replaceAll("([?&]pwd=)[^&]*", "$1***"));
                    // Sends a 307 with an explicit Location header, which under HTTP has the
                    // client repeat the same method and body at the CAS URL.
                    response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                    response.setHeader("Location", urlToRedirectTo);
                }
                return;
            }
            // A ticket is present, so the request continues down the chain carrying it.
            logger.info("ticket is not null, [" + ticket + "]");
            filterChain.doFilter(request, response);
        }
    }

    /**
     * Does nothing when no push service was configured.
     */
    public void onSuccessfullLogin(String userId, ServletRequest request) {
        if (pushService != null) {
            pushService.onSuccessfullLogin(userId, request);
        }
    }

    private boolean needLogin(HttpServletRequest request) {
        HttpSession session = request.getSession();
        final String userId = (String) session.getAttribute("USER_ID");
        // A non-empty USER_ID that the user service does not flag as anonymous means a real login;
        // anonymous sessions still need CAS.
        if (userId != null && !userId.equals("") && !casUserService.isAnonymousUser(session)) {// 已有非匿名用户登录，不需要登录
            return false;
        }
        if (request.getAttribute("excludeURL") != null && (Boolean) request.getAttribute("excludeURL")) {
            return false;
        }
        return true;
    }

    /**
     * Pieces are appended after the base login URL in a fixed order: remoteLoginUrl, then
     * loginType=cs, then userId and pwd, then anonymous=true. Each piece is joined with & once the
     * URL has a query. For example, ".../login?service=S" on an anonymous request becomes
     * ".../login?service=S&anonymous=true".
     */
    private String getRedirectToCasUrl(HttpServletRequest request, final String serviceUrl, Boolean isAnonymous) throws IOException {
        final String casLoginUrl = getCasLoginUrl();
        final String serviceName = getServiceParameterName();
        final String redirectServiceUrl = getRedirectServiceUrl(request, serviceUrl);

        String redirectToCasUrl = "";
        if (this.remoteLoginUrl != null && !this.remoteLoginUrl.equals("")) {
            redirectToCasUrl = CommonUtils.constructRedirectUrl(casLoginUrl,
                    serviceName, redirectServiceUrl, this.renew, this.gateway)
                    + "&" + this.remoteLoginUrlParameterName + "=" + URLEncoder.encode(this.remoteLoginUrl, "UTF-8");
        } else {
            redirectToCasUrl = CommonUtils.constructRedirectUrl(casLoginUrl,
                    serviceName, redirectServiceUrl, this.renew, this.gateway);
        }
        //传递登录类型
        String loginType = request.getParameter("loginType");
        // loginType is forwarded only when it is cs. It is skipped when the text loginType already
        // appears anywhere in the URL, including inside the encoded service value, because URL
        // encoding leaves those letters unchanged.
        if (loginType != null && loginType.equals("cs") && redirectToCasUrl.indexOf("loginType") == -1) {
            if (redirectToCasUrl.indexOf("?") > -1) {
                redirectToCasUrl += "&loginType=" + loginType;
            } else {
                redirectToCasUrl += "?loginType=" + loginType;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("redirecting to \"" + redirectToCasUrl + "\"");
        }

        //传递用户名和密码
        String userId = request.getParameter("userId");
        String pwd = request.getParameter("pwd");
        // Credentials are forwarded only when both userId and pwd are given, and each is
        // URL-encoded.
        if (userId != null && pwd != null) {
            if (redirectToCasUrl.indexOf("?") > -1) {
                redirectToCasUrl += "&userId=" + URLEncoder.encode(userId, "UTF-8");
            } else {
                redirectToCasUrl += "?userId=" + URLEncoder.encode(userId, "UTF-8");
            }
            if (redirectToCasUrl.indexOf("?") > -1) {
                redirectToCasUrl += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
            } else {
                redirectToCasUrl += "?pwd=" + URLEncoder.encode(pwd, "UTF-8");
            }
        }

        if (isAnonymous) {
            if (redirectToCasUrl.indexOf("?") > -1) {
                redirectToCasUrl += "&anonymous=true";
            } else {
                redirectToCasUrl += "?anonymous=true";
            }
        }
        return redirectToCasUrl;
    }

    /**
     * With service=S and loginType=cs, the result is "prefix/logout?loginType=cs&service="
     * followed by the encoded S; without a service parameter, it is just "prefix/logout". The
     * prefix falls back to this server's URL plus the CAS application name when DYCASFilter has
     * none.
     */
    private String getCasLogoutUrl(HttpServletRequest request) {
        String serviceUrl = request.getParameter("service");

        String casServiceUrl = DYCASFilter.getCasServerUrlPrefix();
        if (casServiceUrl == null)
            casServiceUrl = UrlUtils.getServerUrl(request) + "/"
                    + CasClientConfig.casApplicationName;
        String redirectUrl = casServiceUrl + "/logout";

        try {
            if (serviceUrl != null) {
                String loginType = request.getParameter("loginType");
                if (loginType != null && loginType.equals("cs")) {
                    redirectUrl = redirectUrl + "?loginType=" + loginType + "&service="
                            + URLEncoder.encode(serviceUrl, "UTF-8");
                } else {
                    redirectUrl = redirectUrl + "?service="
                            + URLEncoder.encode(serviceUrl, "UTF-8");
                }

            }
        } catch (IOException e) {
            log.error("Logout wrong!", e);
        }
        return redirectUrl;
    }

    //获取Cas服务登录地址
    private String getCasLoginUrl() {
        // A configured remoteLoginUrl switches the endpoint from /login to /remoteLogin under the
        // prefix from DYCASFilter.
        String casLoginUrl = "";
        if (this.remoteLoginUrl != null && !this.remoteLoginUrl.equals("")) {
            casLoginUrl = DYCASFilter.getCasServerUrlPrefix() + "/remoteLogin"; //远程登录服务
        } else {
            casLoginUrl = DYCASFilter.getCasServerUrlPrefix() + "/login";
        }
        log.debug("CAS登录地址:" + casLoginUrl);
        return casLoginUrl;
    }

    //获取相应的CAS认证后返回的URL
    private String getRedirectServiceUrl(HttpServletRequest request, final String serviceUrl) {

        String loginType = request.getParameter("loginType");
        String redirectServiceUrl = "";
        // In gateway mode, the resolver records the attempt for this request and returns the
        // service URL to use.
        if (this.gateway) {
            log.debug("setting gateway attribute in session");
            redirectServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
        } else {
            redirectServiceUrl = serviceUrl;
        }

        // loginType=cs is removed from the return address: "...x?loginType=cs&a=1" becomes
        // "...x?a=1", and "...x?loginType=cs" becomes "...x".
        if (redirectServiceUrl.indexOf("loginType=cs") != -1) {
            redirectServiceUrl = redirectServiceUrl.replace("?loginType=cs&", "?").replace("?loginType=cs", "");
        }

        //配置了redirectUrl且非CS登录时，返回到配置的地址
        String redirectURL = "";
        String appName = request.getContextPath();
        redirectURL = UrlUtils.getServerUrl(request) + appName + this.redirectUrl;


        if (!"".equals(this.redirectUrl) && loginType == null) {
            redirectServiceUrl = redirectURL;
        }
        log.debug("Constructed service url: " + redirectServiceUrl);
        return redirectServiceUrl;
    }

    //处理匿名登录：[0]是否需要CAS登录，[1]是否匿名
    private Boolean[] dealAnonymousLogin(FilterChain filterChain, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // array[1] starts false, and every return path sets array[0].
        Boolean[] array = new Boolean[2];
        array[1] = false;
        String url = request.getRequestURL().toString();

        String appName = request.getContextPath();
        String anonymous = request.getParameter("anonymous");

        //判断是否是匿名用户
        if (anonymous != null && Boolean.parseBoolean(anonymous)) {
            // anonymous=true, in any letter case as Boolean.parseBoolean allows, gives [false,
            // true]: no CAS login, and the request is anonymous.
            array[1] = Boolean.parseBoolean(anonymous);
            array[0] = false;
            return array;
        }
        //判断该URL是否可以匿名访问
        boolean isAnonymousUrl = UrlUtils.matchExcludePatterns(url);
        // URLs matching the anonymous patterns count as anonymous. A POST that is not to the
        // application root, such as ".../app/search.action", gives [false, true], while a GET or a
        // POST to ".../app/" gives [true, true]. URLs that do not match give [true, false].
        if (isAnonymousUrl) {
            //非应用根路径的POST提交直接使用匿名登录
            array[1] = true;
            String requestMethod = request.getMethod();
            if ("POST".equals(requestMethod) && !url.endsWith(appName + "/")) {
                array[0] = false;
                return array;
            }
        }
        array[0] = true;
        return array;
    }

    /**
     * 取得需要传递给CAS认证后返回的request的一些参数，并字符串化（去除ticket参数）
     */
    private String getParameterString(HttpServletRequest request, HttpServletResponse response) {

        // Only the part before the ticket is kept: "ticket=T" gives null, and "a=1&ticket=T&b=2"
        // gives "a=1". A query with no "&ticket=", such as "a=1" or "xticket=1", is returned
        // whole, and an empty query gives null.
        if (CommonUtils.isNotBlank(request.getQueryString())) {
            int location = request.getQueryString().indexOf("ticket=");
            if (location == 0) {
                return null;
            } else if (location == -1) {
                return request.getQueryString();
            } else if (location > 0) {
                int actualLocation = request.getQueryString().indexOf("&ticket=");
                if (actualLocation == -1) {
                    return request.getQueryString();
                } else if (actualLocation > 0) {
                    return request.getQueryString().substring(0, actualLocation);
                }
            }
        }
        return null;
    }
}
