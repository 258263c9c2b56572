/*
 * Binds a REST connector to the SZR mock API base URL and implements RestEndpoint by delegating to
 * it. The URL is read from endpoints.szr-mock-api.url in the constructor, which throws
 * IllegalStateException when the key is missing, so an instance exists only with a usable
 * connector. Get, post, delete and patch each wrap the requested response class in a GenericType.
 * They hand the path, body or properties, and headers straight to the connector, and getStore
 * returns the accessor passed in.
 */
package cz.obmerel.test.harness.endpoints.szrmockapi;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class SzrMockApiEndpoint implements RestEndpoint {

    private final RestConnector restConnector;
    private final StoreAccessor store;

    public SzrMockApiEndpoint(StoreAccessor store)
    {
        this.store = store;
        final String endpointName = "endpoints.szr-mock-api.url";
        // Optional turns a null config value into the exception below instead of a connector built
        // around a null URL.
        restConnector = Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new SimpleRestConnector(url,"SzrMockApiLogger"))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with SzrMockApi"));
    }


    @Override
    public <T> Pair<Integer, T> get(final String path, final Map<String, Object> properties, final Class<T> responseType, final Map<String, Object> headers)
    {
        return restConnector.get(path, properties, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> post(final String path, final Entity<?> request, final Class<T> responseType, final Map<String, Object> headers, final boolean rawResponse)
    {
        return restConnector.post(path, request, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> delete(final String path, final Map<String, Object> properties, final Class<T> responseType, final Map<String, Object> headers)
    {
        // Query properties travel with DELETE the same way they do with GET.
        return restConnector.delete(path, properties, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> patch(final String path, final Entity<?> request, final Class<T> responseType, final Map<String, Object> headers, final boolean rawResponse)
    {
        return restConnector.patch(path, request, new GenericType<>(responseType), headers);
    }

    @Override
    public StoreAccessor getStore()
    {
        return store;
    }
}
