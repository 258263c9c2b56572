/*
 * Serves canned JSON, XML, HTML and text replies from a loopback HttpServer that the constructor
 * starts. Each request goes to handle, which appends a line to received, strips a leading
 * /to-name/ segment and picks a reply by method and path; send then writes that reply. The
 * received list and the counter are shared by all requests and never reset, until close stops the
 * server.
 */
package cz.obmerel.test.harness;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The service under test: a small JSON/XML service on a free loopback port that records what it
 * receives, and the test web pages under /web/.
 */
public final class RestTestServer implements AutoCloseable {

    /**
     * The text uploaded as a file, checked in /upload bodies, and sent base64-encoded by /file.
     */
    public static final String PDF_TEXT = "%PDF-1.4 harness";

    /**
     * A CopyOnWriteArrayList, because the server thread adds entries while test threads read them.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so the first /counter reply is 1.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer server;

    public RestTestServer() throws IOException {
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        // The trailing slash lets callers append "to-name/" directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * A leading segment /to-name/ is left out when routing, so each endpoint's URL key can point at
     * a prefix of its own; what is recorded keeps it.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        // For example, /to-ares-api/items/9 becomes /items/9; a path with no prefix, as Xyzmo
        // sends, is left unchanged.
        String path = fullPath.replaceFirst("^/to-[^/]+", "");
        String query = Optional.ofNullable(exchange.getRequestURI().getQuery()).orElse("");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = Optional.ofNullable(exchange.getRequestHeaders().getFirst("X-Token")).orElse("");
        // The format is "METHOD fullPath[?query] body"; an empty body leaves a trailing space,
        // e.g. "GET /to-ares-api/items/1 ".
        received.add(method + " " + fullPath + (query.isEmpty() ? "" : "?" + query) + " " + body);
        if (path.startsWith("/items/") && method.equals("GET")) {
            // substring(7) drops "/items/", so /items/9 gives id "9"; the query is echoed raw, not
            // parsed.
            send(exchange, 200, String.format("{\"id\":\"%s\",\"query\":\"%s\",\"token\":\"%s\"}", path.substring(7), query, token));
        } else if (path.startsWith("/items") && method.equals("POST")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // This branch matches both /items and /items/42. A JSON body is inserted as it is; any
            // other body becomes a quoted string with " turned into '.
            send(exchange, 201, String.format("{\"id\":\"new\",\"token\":\"%s\",\"contentType\":\"%s\",\"received\":%s}", token, type,
                    type.startsWith("application/json") ? body : "\"" + body.replace("\"", "'") + "\""));
        } else if (path.startsWith("/items/") && method.equals("DELETE")) {
            send(exchange, 200, "{\"deleted\":\"" + path.substring(7) + "\"}");
        } else if (path.startsWith("/items/") && method.equals("PATCH")) {
            send(exchange, 200, "{\"patched\":\"" + path.substring(7) + "\",\"received\":" + body + "}");
        } else if (path.equals("/upload")) {
            send(exchange, 200, String.format("{\"multipart\":%s,\"file\":%s}",
                    exchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data"), body.contains(PDF_TEXT)));
        } else if (path.equals("/file")) {
            send(exchange, 200, "{\"doc\":{\"content\":\"data:application/pdf;base64,"
                    + Base64.getEncoder().encodeToString(PDF_TEXT.getBytes(StandardCharsets.UTF_8)) + "\"}}");
        } else if (path.equals("/xml")) {
            // Content-Type is set before send, so send's JSON default does not replace it.
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            send(exchange, 200, "<order><id>7</id><state>" + (body.contains("<state>NEW</state>") ? "ACCEPTED" : "EMPTY") + "</state></order>");
        } else if (path.equals("/counter")) {
            send(exchange, 200, "{\"count\":" + counter.incrementAndGet() + "}");
        } else if (path.equals("/secure")) {
            exchange.getResponseHeaders().set("activityId", "activity-1");
            boolean fresh = "Bearer fresh-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // Only the exact header "Bearer fresh-token" gets 200. An empty body is reported as
            // received null, and activityId is set on both outcomes.
            send(exchange, fresh ? 200 : 401, fresh ? "{\"ok\":true,\"received\":" + (body.isEmpty() ? "null" : body) + "}" : "{\"ok\":false}");
        } else if (path.startsWith("/web/") && getClass().getResource(path) != null) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            send(exchange, 200, new String(getClass().getResourceAsStream(path).readAllBytes(), StandardCharsets.UTF_8));
        } else if (path.equals("/download")) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.txt\"");
            send(exchange, 200, "report");
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // JSON is the default unless a branch has already set a Content-Type.
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        // The length is known in advance, so the reply is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
