/*
 * Application hook that stores a logged-in user ID in the session and reports whether the
 * session's user is anonymous.
 */
package com.alnelix.cas.client.service;

import javax.servlet.http.HttpSession;

/**
 * 用户会话服务：由应用实现，并在casclient.properties的casUserServiceImpl中配置实现类。
 * 实现类把用户ID存放在会话属性USER_ID中。
 */
public interface CasUserService {
    void createUserSession(HttpSession session, String userId);

    boolean isAnonymousUser(HttpSession session);
}
