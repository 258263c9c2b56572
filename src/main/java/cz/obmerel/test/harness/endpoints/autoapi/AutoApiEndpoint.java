/*
 * Exposes GET, POST, DELETE and PATCH calls against the service configured under
 * endpoints.auto-api.url. The URL is read from the store once, at construction, and a missing
 * value stops construction. Every request method afterwards delegates to one shared connector. It
 * converts the caller's response class into a GenericType and passes back the connector's pair of
 * HTTP status and body.
 */
package cz.obmerel.test.harness.endpoints.autoapi;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class AutoApiEndpoint implements RestEndpoint {

    /**
     * Set only in the constructor; the request methods all assume it exists and reuse it for every
     * call.
     */
    private RestConnector restConnector;
    private StoreAccessor store;

    public AutoApiEndpoint(StoreAccessor store) {
        this.store = store;
        String endpointName = "endpoints.auto-api.url";
        // Optional.ofNullable turns an unset key into the orElseThrow branch, so an unconfigured
        // URL surfaces immediately as IllegalStateException instead of on the first request.
        restConnector = Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new SimpleRestConnector(url, "AutoApiRestLogger"))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with AutoApi"));
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        return restConnector.get(path, properties, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return restConnector.post(path, request, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        return restConnector.delete(path, properties, new GenericType(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return restConnector.patch(path, request, new GenericType(responseType), headers);
    }

    @Override
    public StoreAccessor getStore() {
        return this.store;
    }
}
