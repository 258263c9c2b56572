/*
 * Gives tests a REST client for one service whose base URL comes from the endpoints.ares-api.url
 * config key. The constructor resolves that URL once and fails fast when it is absent. Each HTTP
 * method then hands its arguments to the same connector, wrapping the response class in a
 * GenericType, and returns the connector's status code paired with the decoded body.
 */
package cz.obmerel.test.harness.endpoints.aresapi;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class AresApiEndpoint implements RestEndpoint {

    /**
     * Built once in the constructor and shared by all four request methods, so it is never null
     * once an instance exists.
     */
    private RestConnector restConnector;
    private StoreAccessor store;

    public AresApiEndpoint(StoreAccessor store) {
        this.store = store;
        String endpointName = "endpoints.ares-api.url";
        // A null config value becomes an empty Optional, so construction throws
        // IllegalStateException naming the missing key rather than creating a connector without a
        // URL.
        restConnector = Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new SimpleRestConnector(url, "AresApiRestLogger"))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with AresApi"));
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
