/*
 * Adapts the RestEndpoint interface to one SimpleRestConnector aimed at a fixed host. Each HTTP
 * method wraps the caller's Class in a GenericType and returns the connector's status-and-body
 * pair as it is. The store is kept only so that getStore can return it.
 */
package cz.obmerel.test.harness.endpoints.mvcr;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class MvcrEndpoint implements RestEndpoint {

    private RestConnector restConnector;
    private StoreAccessor store;

    public MvcrEndpoint(StoreAccessor store) {
        this.store = store;
        // The base URL is hard-coded rather than read from the store, so every instance talks to
        // the same host whatever the configuration says.
        String url = "https://aplikace.mvcr.cz";
        this.restConnector = new SimpleRestConnector(url, "MvcrRestLogger");
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        // The connector takes a GenericType, so the plain Class is wrapped here; the status code
        // and the mapped body come back exactly as the connector produced them.
        return this.restConnector.get(path, properties, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return this.restConnector.post(path, request, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
        return this.restConnector.delete(path, properties, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
        return this.restConnector.patch(path, request, new GenericType<>(responseType), headers);
    }

    @Override
    public StoreAccessor getStore() {
        return store;
    }
}
