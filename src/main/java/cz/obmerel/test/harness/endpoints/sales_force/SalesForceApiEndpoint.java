/*
 * Wraps a REST connector bound to the Sales Force API base URL and exposes it through the
 * RestEndpoint interface. The constructor reads endpoints.sales-force.api.url once and fails
 * immediately if the key is absent, so every later call reaches a connector that already exists.
 * Each HTTP method turns the caller's Class into a GenericType and forwards the path, the request
 * body or query properties, and the headers to the connector. It returns the connector's pair
 * unchanged.
 */
package cz.obmerel.test.harness.endpoints.sales_force;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

public class SalesForceApiEndpoint implements RestEndpoint
{
    private final RestConnector restConnector;
    private final StoreAccessor store;

    public SalesForceApiEndpoint(final StoreAccessor store)
    {
        this.store = store;
        final String endpointUrl = "endpoints.sales-force.api.url";

        // A missing setting throws IllegalStateException here, at construction time, rather than
        // on the first request sent through this endpoint.
        restConnector = Optional.ofNullable(store.getConfig(endpointUrl))
                                .map(url -> new SimpleRestConnector(url, "SalesForceApiRestLogger"))
                                .orElseThrow(() -> new IllegalStateException(
                                        "You need to configure " + endpointUrl + " to work with Sales Force API."));
    }

    @Override
    public <T> Pair<Integer, T> get(final String path, final Map<String, Object> properties, final Class<T> responseType, final Map<String, Object> headers)
    {
        // Wrapping the Class in GenericType lets a plain response class fit the connector's
        // generic signature. Properties and headers pass through exactly as given.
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
        return restConnector.delete(path, properties, new GenericType<>(responseType), headers);
    }

    @Override
    public <T> Pair<Integer, T> patch(final String path,
                                      final Entity<?> request,
                                      final Class<T> responseType,
                                      final Map<String, Object> headers,
                                      final boolean rawResponse)
    {
        return restConnector.patch(path, request, new GenericType<>(responseType), headers);
    }

    @Override
    public StoreAccessor getStore()
    {
        return store;
    }
}
