/*
 * When the container destroys an HTTP session, this listener looks up the session's mapping id in
 * the shared storage and sends it as serviceID in a POST to the CAS server's logout4App endpoint.
 * It then removes the session's mapping. Session creation does nothing.
 */
package org.jasig.cas.client.session;

import com.alnelix.cas.client.filter.DYCASFilter;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public final class SingleSignOutHttpSessionListener implements HttpSessionListener {

    private static Log log = LogFactory.getLog(SingleSignOutHttpSessionListener.class);

    /**
     * Storage is taken once, when the listener is constructed, and is shared with the single
     * sign-out filter.
     */
    private SessionMappingStorage sessionMappingStorage = DYSingleSignOutFilter.getSessionMappingStorage();

    /**
     * 
     * {@inheritDoc}
     */
    public void sessionCreated(final HttpSessionEvent event) {
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void sessionDestroyed(final HttpSessionEvent event) {
        HttpSession session = event.getSession();
        /*
         * Notify the CAS server, then drop the session mapping.
         */
        logout4App(session.getId());
        // The mapping is removed only after logout4App, because logout4App needs it to find the
        // serviceID.
        sessionMappingStorage.removeBySessionById(session.getId());

    }

    /**
     * Returns true on a 200 reply, on a missing mapping or on a failure to build the request, and
     * false on any other status or an I/O error; sessionDestroyed ignores the result.
     */
    protected Boolean logout4App(String sessionID) {
        String serviceID = sessionMappingStorage.getMappingIdBySessionId(sessionID);
        log.info("CAS客户端消息：*********serviceID:" + serviceID);
        System.out.println("CAS客户端消息：sessionId" + sessionID+"过期");
        System.out.println("CAS客户端消息：serviceID" + serviceID);
        // A session with no mapping, or an empty one, never reaches the server.
        if(serviceID == null || "".equals(serviceID)){
            log.error("CAS客户端消息：*********serviceID:" + serviceID);
            return true;
        }else {
            // A new client is made for each call and closed in the finally block.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = null;
            try {
                httpPost = new HttpPost(DYCASFilter.getCasServerUrlPrefix() + "/logout4App?serviceID=" + serviceID);
            }catch (RuntimeException e){
                log.error("httpclient wrong!" + e.getMessage());
                log.info("httpclient wrong!" + e.getMessage());
                return true;
            }

            try {
                HttpResponse response = httpClient.execute(httpPost);
                StatusLine line = response.getStatusLine();
                // Only HTTP 200 counts as success; a reply of 404 or 500, for example, yields
                // false.
                switch (line.getStatusCode()) { // 判断反应码
                    case HttpURLConnection.HTTP_OK:
                        log.info("成功调用CAS注销服务！serviceID:[" + serviceID + "]");
                        return true;

                    default:
                        log.info("调用CAS住下服务失败！Invalid response code (" + line.getStatusCode()
                                + ") from CAS server!");
                        return false;
                }
            } catch (IOException e) {
                log.error("SingleSignOutHttpSessionListener Wrong!", e);
                return false;
            } finally {
                // Runs on every path out of the try, so the connection manager is always shut
                // down.
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

}
