/*
 * Forwards REST calls to the service at the endpoints.cagw.url configuration value and looks up
 * client secrets for it. The constructor reads the URL once and throws if it is missing, so every
 * request method can rely on the shared connector. Each request method wraps the response class in
 * a GenericType, passes its remaining arguments through, and returns the status code paired with
 * the body.
 */
package cz.obmerel.test.harness.endpoints.cagw;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class CaGwEndpoint implements RestEndpoint {

    private RestConnector restConnector;
    private StoreAccessor store;

    public CaGwEndpoint(StoreAccessor store) {
        this.store = store;
        String url = store.getConfig("endpoints.cagw.url");
        // An unset key stops construction here, so no instance can exist with a connector lacking
        // a base URL.
        if (url == null) {
            throw new IllegalStateException("You need to configure endpoints.cagw.url to work with CBL");
        }
        restConnector = new SimpleRestConnector(url, "CaGwRestLogger");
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

    /**
     * Delegates to AuthSupport with this endpoint's store and the fixed
     * HarnessConfigConstants.VAULT_CAGW_KEYS_PATH, so callers supply only the client key and
     * receive whatever AuthSupport returns for it.
     */
    public String getClientSecret(String clientKey) {
        return AuthSupport.getClientSecret(clientKey, store, HarnessConfigConstants.VAULT_CAGW_KEYS_PATH);
    }

    @Override
    public StoreAccessor getStore() {
        return this.store;
    }
}
