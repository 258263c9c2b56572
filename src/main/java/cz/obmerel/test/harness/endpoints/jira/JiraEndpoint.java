/*
 * Adapts a RestConnector to the RestEndpoint interface for one Jira base URL. Each verb method
 * wraps the caller's response class in a GenericType and hands the call straight to the connector,
 * which returns the HTTP status paired with the body. There is no store behind this endpoint, so
 * getStore always throws.
 */
package cz.obmerel.test.harness.endpoints.jira;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class JiraEndpoint implements RestEndpoint {

    private RestConnector restConnector;

    public JiraEndpoint(String url) {
        // Each endpoint builds and owns its own connector for the given URL, and that connector
        // logs under the named logger.
        this.restConnector = new SimpleRestConnector(url, "JiraRestLogger");
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> queryParams, Class<T> responseType, Map<String, Object> headers) {
        // The raw GenericType built from the class lets one connector method serve any response
        // type; the same wrapping is used by the other three verbs.
        return restConnector.get(path, queryParams, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> requestPayload, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return restConnector.post(path, requestPayload, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> queryParams, Class<T> responseType, Map<String, Object> headers) {
        return restConnector.delete(path, queryParams, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> requestPayload, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return restConnector.patch(path, requestPayload, new GenericType(responseType), headers);
    }

    @Override
    public StoreAccessor getStore() {
        throw new RuntimeException("Method getStore is not implemented for JiraEndpoint.");
    }
}
