package org.jasig.cas.client.session;

import static com.alnelix.cas.client.CasTestSupport.answer;
import static com.alnelix.cas.client.CasTestSupport.recordedSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alnelix.cas.client.CasTestSupport;
import com.alnelix.cas.client.session.DYSingleSignOutFilter;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSessionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class SingleSignOutHttpSessionListenerTest {
    /**
     * The server's handler thread writes to this list while the test thread reads it, so it is
     * synchronized.
     */
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * This is volatile so that the handler thread sees the status a test has just set.
     */
    private static volatile int status = 200;
    private static HttpServer casServer;

    @BeforeClass
    public static void startCasServer() throws Exception {
        casServer = CasTestSupport.casServer(exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            answer(exchange, status, "");
        });
        CasTestSupport.filter(CasTestSupport.casServerUrlPrefix(casServer));
    }

    @AfterClass
    public static void stopCasServer() {
        casServer.stop(0);
    }

    @Test
    public void expiredSessionIsReportedToCasServer() throws Exception {
        status = 200;
        // Requests left from an earlier test would make the exact-list assertion fail.
        calls.clear();
        MockHttpSession session = recordedSession("ST-1");
        SingleSignOutHttpSessionListener listener = new SingleSignOutHttpSessionListener();
        listener.sessionDestroyed(new HttpSessionEvent(session));
        assertEquals(Collections.singletonList("POST /cas/logout4App?serviceID=ST-1"), calls);
        assertNull(DYSingleSignOutFilter.getSessionMappingStorage().getMappingIdBySessionId(session.getId()));

        // no mapping left: no call
        listener.sessionDestroyed(new HttpSessionEvent(session));
        // The count is still one, so the second destroy sent no request.
        assertEquals(1, calls.size());
    }

    @Test
    public void logoutRefusedByCasServerReturnsFalse() throws Exception {
        status = 404;
        assertFalse(new SingleSignOutHttpSessionListener().logout4App(recordedSession("ST-2").getId()));
    }
}
