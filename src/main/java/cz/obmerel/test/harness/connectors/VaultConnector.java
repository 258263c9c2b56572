package cz.obmerel.test.harness.connectors;

import com.fasterxml.jackson.databind.JsonNode;

import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.support.auth.Credentials;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads secrets from HashiCorp Vault over its HTTP API: a userpass login gives a token, which is
 * sent with each read of a secret path. A refused login or a secret Vault does not answer with
 * HTTP 200 yields an empty Optional; a Vault that cannot be reached throws from the REST connector.
 */
public class VaultConnector implements Connector {

    private static final Logger logger = LogManager.getLogger(VaultConnector.class);
    /**
     * Responses are read as a JSON tree, so any secret layout can be walked.
     */
    private static final GenericType<JsonNode> JSON = new GenericType<>(JsonNode.class);

    private final SimpleRestConnector connector;
    private final String username;
    private final String password;

    public VaultConnector(String url, String username, String password) {
        this.connector = new SimpleRestConnector(url, VaultConnector.class.getSimpleName());
        this.username = username;
        this.password = password;
    }

    /**
     * Empty unless the secret has both a username and a password key; other keys are ignored.
     */
    public Optional<Credentials> getUsernameAndPassword(String path) {
        return readSecret(path)
                .flatMap(data -> Optional.ofNullable(data.get("username"))
                        .flatMap(u -> Optional.ofNullable(data.get("password"))
                                .map(p -> new Credentials(u.asText(), p.asText()))));
    }

    /**
     * Empty when the login fails, the read is refused, or the secret has no such key.
     */
    public Optional<String> getValue(String path, String key) {
        return readSecret(path)
                .map(data -> data.get(key))
                .map(JsonNode::asText);
    }

    private Optional<String> login() {
        Pair<Integer, JsonNode> response = connector.post("v1/auth/userpass/login/" + username,
                Entity.json(Collections.singletonMap("password", password)), JSON, Collections.emptyMap());
        // Empty on any status but 200, or when auth.client_token is absent or not text. path()
        // yields missing nodes instead of null, so a short body needs no null checks.
        return Optional.of(response)
                .filter(r -> r.getLeft() == 200)
                .map(r -> r.getRight().path("auth").path("client_token"))
                .filter(JsonNode::isTextual)
                .map(JsonNode::asText)
                .or(() -> {
                    // This also runs when the status is 200 but no token came back, and then logs
                    // status 200.
                    logger.warn("Vault login of user {} failed with HTTP status {}", username, response.getLeft());
                    return Optional.empty();
                });
    }

    /**
     * The values of a KV version 2 secret are nested one level deeper, under data.data.
     */
    private Optional<JsonNode> readSecret(String path) {
        // Logs in again on every read, so no token is kept between calls.
        return login()
                .map(token -> connector.get("v1/" + path, Collections.emptyMap(), JSON, Map.of("X-Vault-Token", token)))
                .filter(r -> {
                    if (r.getLeft() != 200) {
                        logger.warn("Vault secret {} could not be read, HTTP status {}", path, r.getLeft());
                    }
                    return r.getLeft() == 200;
                })
                .map(r -> r.getRight().path("data"))
                .map(data -> data.has("metadata") && data.path("data").isObject() ? data.get("data") : data);
    }
}
