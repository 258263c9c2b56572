/*
 * Stand-in for a Jira server with the Zephyr Scale test management plug-in, which cannot be had
 * here. It serves only the calls the harness's result publisher makes:
 *   Zephyr Scale, under /rest/atm/1.0/: GET testcase/<key>, GET testrun/<cycle>,
 *     POST testresult, POST testrun/<cycle>/testcase/<key>/testresult,
 *     POST testresult/<id>/attachments
 *   Jira core, under /rest/api/2/: GET user?username=<name>
 * Every call must carry "Authorization: Basic <token>". A test reads back what was recorded with
 * GET /recorded (a JSON array of {"path", "body"} for results and {"path", "files"} for
 * attachments).
 *
 * Run: java stubs/jira/JiraStub.java <port, 0 for any> <data file>
 * It prints "port <n>" once it listens. The data file is a properties file:
 *   token=<token>                     the accepted Basic token
 *   testcase.<key>=<name>             an existing test case
 *   cycle.<cycle key>=<key>,<key>     a test cycle and the test cases in it
 *   user.<username>=<user key>        a Jira user
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JiraStub {

    private static final String ZEPHYR = "/rest/atm/1.0/";
    private static final String CORE = "/rest/api/2/";
    private static final Pattern CYCLE_RESULT = Pattern.compile("testrun/([^/]+)/testcase/([^/]+)/testresult");
    private static final Pattern ATTACHMENTS = Pattern.compile("testresult/(\\d+)/attachments");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Properties data;
    private final List<String> recorded = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(100);

    JiraStub(Properties data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        JiraStub jira = new JiraStub(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", jira::handle);
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/recorded")) {
            send(exchange, 200, recorded.stream().collect(Collectors.joining(",", "[", "]")));
        } else if (!("Basic " + data.getProperty("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, errors("You are not authenticated"));
        } else if (path.startsWith(ZEPHYR)) {
            zephyr(exchange, method, path.substring(ZEPHYR.length()), body);
        } else if (path.equals(CORE + "user") && method.equals("GET")) {
            String query = exchange.getRequestURI().getRawQuery();
            // Real Jira finds username anywhere in the query; here it counts only at the start, so
            // "expand=x&username=bob" looks up the empty name and gets 404.
            String user = query == null || !query.startsWith("username=") ? "" : URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8);
            String key = data.getProperty("user." + user);
            // A found user has only name and key, unlike Jira's fuller user object.
            send(exchange, key == null ? 404 : 200, key == null ? errors("The user named '" + user + "' does not exist")
                    : "{\"name\":" + quote(user) + ",\"key\":" + quote(key) + "}");
        } else {
            send(exchange, 404, errors("Not found"));
        }
    }

    private void zephyr(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        Matcher cycleResult = CYCLE_RESULT.matcher(path);
        Matcher attachments = ATTACHMENTS.matcher(path);
        if (method.equals("GET") && path.startsWith("testcase/")) {
            String key = path.substring("testcase/".length());
            String name = data.getProperty("testcase." + key);
            send(exchange, name == null ? 404 : 200, name == null ? errors("Test case " + key + " not found")
                    : "{\"key\":" + quote(key) + ",\"name\":" + quote(name) + "}");
        } else if (method.equals("GET") && path.startsWith("testrun/")) {
            String cycle = data.getProperty("cycle." + path.substring("testrun/".length()));
            send(exchange, cycle == null ? 404 : 200, cycle == null ? errors("Test run not found")
                    : Arrays.stream(cycle.split(",")).map(k -> "{\"testCaseKey\":" + quote(k.trim()) + "}")
                        .collect(Collectors.joining(",", "{\"items\":[", "]}")));
        } else if (method.equals("POST") && (path.equals("testresult") || cycleResult.matches())) {
            String json = new String(body, StandardCharsets.UTF_8);
            if (cycleResult.matches() && Arrays.stream(data.getProperty("cycle." + cycleResult.group(1), "").split(","))
                    .map(String::trim).noneMatch(cycleResult.group(2)::equals)) {
                send(exchange, 400, errors("Test case " + cycleResult.group(2) + " is not in test run " + cycleResult.group(1)));
            } else if (!json.trim().startsWith("{") || !json.contains("\"status\"")) {
                send(exchange, 400, errors("A test result needs a status"));
            } else {
                int id = ids.incrementAndGet();
                recorded.add("{\"path\":" + quote(path) + ",\"id\":" + id + ",\"body\":" + json + "}");
                send(exchange, 201, "{\"id\":" + id + "}");
            }
        } else if (method.equals("POST") && attachments.matches()) {
            // Only the filename values found in the raw multipart body are kept; the file contents
            // are dropped and the result id is not checked.
            Matcher names = FILE_NAME.matcher(new String(body, StandardCharsets.ISO_8859_1));
            StringBuilder files = new StringBuilder();
            while (names.find()) {
                files.append(files.length() == 0 ? "" : ",").append(quote(names.group(1)));
            }
            recorded.add("{\"path\":" + quote(path) + ",\"files\":[" + files + "]}");
            send(exchange, 201, "{}");
        } else {
            send(exchange, 404, errors("Not found"));
        }
    }

    private static String errors(String message) {
        return "{\"errorMessages\":[" + quote(message) + "]}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
