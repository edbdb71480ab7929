/*
 * Contract for a store that maps a mapping id to an HTTP session and looks sessions up by session
 * id or user id.
 */
package org.jasig.cas.client.session;

import javax.servlet.http.HttpSession;

public interface SessionMappingStorage {

    HttpSession removeSessionByMappingId(String mappingId);

    void removeBySessionById(String sessionId);

    void addSessionById(String mappingId, HttpSession session);

    String getMappingIdBySessionId(String sessionId);

    void removeSessionByUserId(String userID);


}
