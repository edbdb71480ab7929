/*
 * Keeps two maps in step: ticket to session, and session ID to ticket. A CAS logout that names a
 * ticket can then find its session, and an ending session can drop its ticket. Every method is
 * synchronized on the instance, so both maps change together.
 */
package com.alnelix.cas.client.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * 基于HashMap的票据与会话映射：票据 -> 会话，会话ID -> 票据。
 */
public final class DYHashMapBackedSessionMappingStorage implements SessionMappingStorage {
    private final Map<String, HttpSession> sessionsByMappingId = new HashMap<String, HttpSession>();
    private final Map<String, String> mappingIdsBySessionId = new HashMap<String, String>();

    public synchronized HttpSession removeSessionByMappingId(final String mappingId) {
        final HttpSession session = sessionsByMappingId.get(mappingId);
        if (session != null) {
            // Removing through the session ID clears both maps; the session is returned to the
            // caller but is not invalidated here.
            removeBySessionById(session.getId());
        }
        return session;
    }

    public synchronized void removeBySessionById(final String sessionId) {
        final String mappingId = mappingIdsBySessionId.remove(sessionId);
        if (mappingId != null) {
            sessionsByMappingId.remove(mappingId);
        }
    }

    public synchronized void addSessionById(final String mappingId, final HttpSession session) {
        // Re-adding the same ticket overwrites its session in sessionsByMappingId.
        mappingIdsBySessionId.put(session.getId(), mappingId);
        sessionsByMappingId.put(mappingId, session);
    }

    public synchronized String getMappingIdBySessionId(final String sessionId) {
        return mappingIdsBySessionId.get(sessionId);
    }

    public synchronized void removeSessionByUserId(final String userId) {
        // Session IDs are gathered first and removed after the loop, because removing entries
        // while iterating the values view would throw ConcurrentModificationException. Sessions
        // are matched by their USER_ID attribute and are not invalidated.
        final List<String> sessionIds = new ArrayList<String>();
        for (final HttpSession session : sessionsByMappingId.values()) {
            if (userId.equals(session.getAttribute("USER_ID"))) {
                sessionIds.add(session.getId());
            }
        }
        for (final String sessionId : sessionIds) {
            removeBySessionById(sessionId);
        }
    }
}
