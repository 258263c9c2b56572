/*
 * Sends REST requests through an ExtendedRestConnector whose base URL is read from a configuration
 * key chosen by the subclass. The get, post, delete and patch methods ask the connector for a
 * JsonNode body, convert it to the caller's type with the shared convert helper and return it with
 * the status code. A conversion failure becomes an AssertionError that carries the raw body, so a
 * test sees what actually came back instead of only a mapping error. postExtended skips this JSON
 * step and returns the connector's extended response directly.
 */
package cz.obmerel.test.harness.endpoints.openapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import cz.obmerel.test.harness.connectors.rest.ExtendedRestConnector;
import cz.obmerel.test.harness.connectors.rest.ExtendedRestResponse;
import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class OpenApiBaseEndpoint implements RestEndpoint, Endpoint {

    /**
     * A single mapper shared by all instances and used only to convert response nodes.
     * FAIL_ON_EMPTY_BEANS is off, so a bean with no properties does not throw. The modules add
     * support for Optional, java.time types and constructor parameter names.
     */
    private static final ObjectMapper JACKSON = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModules(new ParameterNamesModule(), new Jdk8Module(), new JavaTimeModule());

    /**
     * These fields are protected, so subclasses reach the same connector and store directly.
     */
    protected RestConnector restConnector;
    protected StoreAccessor store;

    public OpenApiBaseEndpoint(StoreAccessor store, String key) {
        this.store = store;
        String url = store.getConfig(key);
        // Construction fails when the key has no configured value, so a missing URL shows up
        // before any request is sent; OpenApiEndpoint, for example, passes endpoints.openapi.url.
        if (url == null) {
            throw new IllegalStateException("You need to configure " + key + " url to work with OpenAPI");
        }
        this.restConnector = new ExtendedRestConnector(url, "OpenApiRestLogger");
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        // The body is first read as a generic JsonNode so it is still available for the error
        // message if it cannot be mapped to responseType.
        Pair<Integer, JsonNode> cblRestResponse = this.restConnector.get(path, properties, new GenericType<JsonNode>() {}, headers);
        JsonNode jsonNode = cblRestResponse.getRight();
        try {
            return Pair.of(cblRestResponse.getLeft(), convert(jsonNode, responseType));
        } catch (IllegalArgumentException possiblyErrorResponse) {
            throw new AssertionError(String.format("HTTP GET response looks different than expected: %s", cblRestResponse.getRight()), possiblyErrorResponse);
        }
    }

    /**
     * A String responseType receives the node's raw JSON; any other type is mapped from the node,
     * and a mismatch surfaces as IllegalArgumentException.
     */
    private static <T> T convert(JsonNode jsonNode, Class<T> responseType) {
        // Example: for a body {"id":1}, a String responseType yields the text {"id":1}, while a
        // class with an id property receives id = 1.
        return String.class.equals(responseType) ? responseType.cast(jsonNode.toString()) : JACKSON.convertValue(jsonNode, responseType);
    }

    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        // This follows the same flow as get: the body is read as a JsonNode, converted, and any
        // mismatch is reported together with the raw body.
        Pair<Integer, JsonNode> cblRestResponse = this.restConnector.post(path, request, new GenericType<JsonNode>() {}, headers);
        try {
            JsonNode jsonNode = cblRestResponse.getRight();
            return Pair.of(cblRestResponse.getLeft(), convert(jsonNode, responseType));
        } catch (IllegalArgumentException possiblyErrorResponse) {
            throw new AssertionError(String.format("HTTP POST response looks different than expected: %s", cblRestResponse.getRight()), possiblyErrorResponse);
        }
    }

    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        Pair<Integer, JsonNode> cblRestResponse = this.restConnector.delete(path, properties, new GenericType<JsonNode>() {}, headers);
        JsonNode jsonNode = cblRestResponse.getRight();
        try {
            return Pair.of(cblRestResponse.getLeft(), convert(jsonNode, responseType));
        } catch (IllegalArgumentException possiblyErrorResponse) {
            throw new AssertionError(String.format("HTTP DELETE response looks different than expected: %s", cblRestResponse.getRight()), possiblyErrorResponse);
        }
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        Pair<Integer, JsonNode> cblRestResponse = this.restConnector.patch(path, request, new GenericType<JsonNode>() {}, headers);
        try {
            JsonNode jsonNode = cblRestResponse.getRight();
            return Pair.of(cblRestResponse.getLeft(), convert(jsonNode, responseType));
        } catch (IllegalArgumentException possiblyErrorResponse) {
            throw new AssertionError(String.format("HTTP PATCH response looks different than expected: %s", cblRestResponse.getRight()), possiblyErrorResponse);
        }
    }

    @Override
    public <T> Pair<Integer, ExtendedRestResponse<T>> postExtended(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers) {
        // Unlike the other verbs, no JsonNode conversion or AssertionError wrapping happens here;
        // responseType goes straight to the connector.
        return this.restConnector.postExtended(path, request, responseType, headers);
    }

    @Override
    public StoreAccessor getStore() {
        return store;
    }

}
