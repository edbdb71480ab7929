/*
 * Declares how HTTP sessions are stored and looked up by session id, by a mapping id and by user
 * id, and how they are removed.
 */
package com.alnelix.cas.client.session;

import javax.servlet.http.HttpSession;

public interface SessionMappingStorage {
    HttpSession removeSessionByMappingId(String mappingId);
    void removeBySessionById(String sessionId);
    void addSessionById(String sessionId, HttpSession session);
    String getMappingIdBySessionId(String sessionId);
    void removeSessionByUserId(String userId);
}
