/*
 * Implements both application hooks in one class. A login stores the user ID in the session
 * attribute USER_ID. A session counts as anonymous when that attribute equals "anonymous". Each
 * pushed login is only logged, together with the caller's remote address.
 */
package com.alnelix.example;

import com.alnelix.cas.client.service.CASPushInfoService;
import com.alnelix.cas.client.service.CasUserService;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The application's user sessions (casUserServiceImpl in casclient.properties) and its login push (casPushInfoImpl).
 */
public class ExampleUserService implements CasUserService, CASPushInfoService {
    private static Log log = LogFactory.getLog(ExampleUserService.class);

    public void createUserSession(HttpSession session, String userId) {
        session.setAttribute("USER_ID", userId);
    }

    public boolean isAnonymousUser(HttpSession session) {
        // equals is called on the literal, so a session without USER_ID yields false instead of
        // throwing.
        return "anonymous".equals(session.getAttribute("USER_ID"));
    }

    public void onSuccessfullLogin(String userId, ServletRequest request) {
        log.info("login pushed: userId=" + userId + " from " + request.getRemoteAddr());
    }
}
