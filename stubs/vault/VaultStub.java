/*
 * Stand-in for a HashiCorp Vault server, which cannot be had here. It serves only the calls the
 * harness makes: the userpass login (POST /v1/auth/userpass/login/<user>) and secret reads
 * (GET /v1/<path> with X-Vault-Token). A path whose second segment is "data" answers in the KV
 * version 2 form, with the values under data.data.
 *
 * Run: java stubs/vault/VaultStub.java <port, 0 for any> <secrets file>
 * It prints "port <n>" once it listens. The secrets file is a properties file:
 *   user.<name>=<password>       a userpass user
 *   <path>.<key>=<value>         a value of the secret at <path>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VaultStub {

    private static final Pattern PASSWORD = Pattern.compile("\"password\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, String> users = new TreeMap<>();
    private final Map<String, Map<String, String>> secrets = new TreeMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    VaultStub(Properties data) {
        data.stringPropertyNames().forEach(name -> {
            if (name.startsWith("user.")) {
                users.put(name.substring(5), data.getProperty(name));
            } else {
                int dot = name.lastIndexOf('.');
                secrets.computeIfAbsent(name.substring(0, dot), p -> new TreeMap<>())
                        .put(name.substring(dot + 1), data.getProperty(name));
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        VaultStub vault = new VaultStub(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/", vault::handle);
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("auth/userpass/login/")) {
            login(exchange, path.substring("auth/userpass/login/".length()), body);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            read(exchange, path);
        } else {
            send(exchange, 405, errors("unsupported operation"));
        }
    }

    private void login(HttpExchange exchange, String user, String body) throws IOException {
        Matcher password = PASSWORD.matcher(body);
        // The password is found by a pattern, not by parsing JSON: the first "password" field
        // anywhere counts, and unescaping only drops each backslash, so \n stays a plain n.
        if (!password.find() || !unescape(password.group(1)).equals(users.get(user))) {
            send(exchange, 400, errors("invalid username or password"));
            return;
        }
        // Unlike a Vault token, this token never expires and carries no policies: it reads every
        // secret in the file.
        String token = "s." + UUID.randomUUID();
        tokens.add(token);
        send(exchange, 200, "{\"auth\":{\"client_token\":" + quote(token) + "}}");
    }

    private void read(HttpExchange exchange, String path) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Vault-Token");
        if (token == null || !tokens.contains(token)) {
            send(exchange, 403, errors("permission denied"));
            return;
        }
        Map<String, String> secret = secrets.get(path);
        if (secret == null) {
            send(exchange, 404, "{\"errors\":[]}");
            return;
        }
        String values = secret.entrySet().stream()
                .map(e -> quote(e.getKey()) + ":" + quote(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        String[] segments = path.split("/");
        // Real Vault picks the KV version from the mount's settings; here any path whose second
        // segment is data, such as secret/data/app, gets the version 2 form.
        String data = segments.length > 2 && "data".equals(segments[1])
                ? "{\"data\":" + values + ",\"metadata\":{\"version\":1}}"
                : values;
        send(exchange, 200, "{\"data\":" + data + "}");
    }

    private static String errors(String message) {
        return "{\"errors\":[" + quote(message) + "]}";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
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
