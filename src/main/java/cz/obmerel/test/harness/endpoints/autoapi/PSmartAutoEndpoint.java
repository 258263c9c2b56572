/*
 * Binds a REST connector to the URL held under the endpoints.psmartauto.url config key and routes
 * four HTTP verbs through it. Construction reads the key once and refuses to finish when it is
 * missing. Each verb method forwards path, parameters or entity and headers unchanged, supplies
 * the expected response class as a GenericType, and returns the status code together with the
 * body.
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

public class PSmartAutoEndpoint implements RestEndpoint {

    /**
     * Assigned once by the constructor and then used by every request method, so all calls share
     * one connector and its base URL.
     */
    private RestConnector restConnector;
    private StoreAccessor store;

    public PSmartAutoEndpoint(StoreAccessor store) {
        this.store = store;
        String endpointName = "endpoints.psmartauto.url";
        // When getConfig yields null the Optional is empty and orElseThrow raises
        // IllegalStateException with the key in its message, before any request can be attempted.
        restConnector = Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new SimpleRestConnector(url, "PSmartAutoRestLogger"))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with PSmartAuto"));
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
