/*
 * Stores the user ID under USER_ID and treats the value "anonymous" as an anonymous user. It also
 * appends each pushed login's user ID to a static list that the tests read.
 */
package com.alnelix.cas.client;

import com.alnelix.cas.client.service.CASPushInfoService;
import com.alnelix.cas.client.service.CasUserService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The application's side, as casclient.properties (casUserServiceImpl) and casPushInfoImpl name it in the tests.
 */
public class TestUserService implements CasUserService, CASPushInfoService {
    /**
     * Static and shared by all tests, so a test clears it before counting pushes, as
     * anonymousAccess does.
     */
    public static final List<String> pushedLogins = new ArrayList<String>();

    public void createUserSession(HttpSession session, String userId) {
        session.setAttribute("USER_ID", userId);
    }

    public boolean isAnonymousUser(HttpSession session) {
        return "anonymous".equals(session.getAttribute("USER_ID"));
    }

    public void onSuccessfullLogin(String userId, ServletRequest request) {
        pushedLogins.add(userId);
    }
}
