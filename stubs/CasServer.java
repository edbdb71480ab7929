/*
 * A plain stand-in for the CAS server (a sign-in service, not rebuilt here), for running the library and
 * example/ on this machine. No dependencies: start it with `java stubs/CasServer.java [port]` (default 8081);
 * it serves http://localhost:<port>/cas and prints each call it gets.
 *
 * /login, /remoteLogin?service=S[&userId=U]     a new service ticket for U (default "casuser"), redirect to S with ticket=
 * /serviceValidate, /proxyValidate?ticket=&service=[&pgtUrl=]
 *                                              CAS 2.0 success with the user and its role attribute, once, for a ticket
 *                                              issued for that service; with pgtUrl it first calls pgtUrl?pgtIou=&pgtId=
 * /proxy?pgt=&targetService=                   a proxy ticket for a proxy granting ticket it issued
 * /logout4App?serviceID= (POST)                200 and forgets a ticket it issued, 404 for one it doesn't know
 * /logout                                      a plain page
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasServer {
    private static final String ROLE = "user";

    /** service ticket not yet validated -> {user, service} */
    private static final Map<String, String[]> serviceTickets = new ConcurrentHashMap<>();
    /** every service ticket issued and not logged out yet */
    private static final Set<String> issuedTickets = ConcurrentHashMap.newKeySet();
    /** proxy granting ticket -> user */
    private static final Map<String, String> proxyGrantingTickets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cas/", CasServer::handle);
        server.start();
        System.out.println("stand-in CAS server: http://localhost:" + port + "/cas");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath().substring("/cas".length())) {
            case "/login":
            case "/remoteLogin":
                login(exchange, params);
                break;
            case "/serviceValidate":
            case "/proxyValidate":
                validate(exchange, params);
                break;
            case "/proxy":
                String user = proxyGrantingTickets.get(String.valueOf(params.get("pgt")));
                send(exchange, 200, "text/xml", casResponse(user == null
                        ? "<cas:proxyFailure code=\"INVALID_TICKET\">unknown proxy granting ticket</cas:proxyFailure>"
                        : "<cas:proxySuccess><cas:proxyTicket>" + newTicket("PT") + "</cas:proxyTicket></cas:proxySuccess>"));
                break;
            case "/logout4App":
                boolean known = "POST".equals(exchange.getRequestMethod()) && issuedTickets.remove(String.valueOf(params.get("serviceID")));
                send(exchange, known ? 200 : 404, "text/plain", known ? "logged out" : "unknown ticket");
                break;
            case "/logout":
                send(exchange, 200, "text/html", "<html><body>You have been logged out of the stand-in CAS server.</body></html>");
                break;
            default:
                send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void login(HttpExchange exchange, Map<String, String> params) throws IOException {
        String service = withoutSessionId(params.get("service"));
        if (service == null) {
            send(exchange, 400, "text/plain", "service is missing");
            return;
        }
        String ticket = newTicket("ST");
        String user = params.containsKey("userId") ? params.get("userId") : "casuser";
        serviceTickets.put(ticket, new String[] {user, service});
        issuedTickets.add(ticket);
        exchange.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        send(exchange, 302, "text/plain", "");
    }

    private static void validate(HttpExchange exchange, Map<String, String> params) throws IOException {
        String[] grant = serviceTickets.remove(String.valueOf(params.get("ticket")));
        if (grant == null || !grant[1].equals(withoutSessionId(params.get("service")))) {
            send(exchange, 200, "text/xml", casResponse(
                    "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket not recognized for this service</cas:authenticationFailure>"));
            return;
        }
        String proxyGrantingTicket = "";
        String pgtUrl = params.get("pgtUrl");
        if (pgtUrl != null) {
            String pgtId = newTicket("PGT");
            String pgtIou = newTicket("PGTIOU");
            HttpURLConnection callback = (HttpURLConnection) new URL(pgtUrl + (pgtUrl.contains("?") ? "&" : "?")
                    + "pgtIou=" + pgtIou + "&pgtId=" + pgtId).openConnection();
            int status = callback.getResponseCode();
            System.out.println("  pgtUrl callback answered " + status);
            if (status == 200) {
                proxyGrantingTickets.put(pgtId, grant[0]);
                proxyGrantingTicket = "\n<cas:proxyGrantingTicket>" + pgtIou + "</cas:proxyGrantingTicket>";
            }
        }
        send(exchange, 200, "text/xml", casResponse("<cas:authenticationSuccess>\n<cas:user>" + grant[0] + "</cas:user>\n"
                + "<cas:attributes>\n<cas:role>" + ROLE + "</cas:role>\n</cas:attributes>"
                + proxyGrantingTicket + "\n</cas:authenticationSuccess>"));
    }

    /** A service is told apart without its ;jsessionid= path parameter, which the client adds while it has no cookie. */
    private static String withoutSessionId(String service) {
        return service == null ? null : service.replaceAll(";jsessionid=[^?#]*", "");
    }

    private static String newTicket(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    private static String casResponse(String body) {
        return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">\n" + body + "\n</cas:serviceResponse>";
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
