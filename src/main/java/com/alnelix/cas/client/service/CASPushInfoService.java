/*
 * Callback the application implements; it receives the user ID and request after a successful
 * login.
 */
package com.alnelix.cas.client.service;

import javax.servlet.ServletRequest;

/**
 * 登录成功后的推送服务：由应用实现，并在过滤器参数casPushInfoImpl中配置实现类。
 */
public interface CASPushInfoService {
    void onSuccessfullLogin(String userId, ServletRequest request);
}
