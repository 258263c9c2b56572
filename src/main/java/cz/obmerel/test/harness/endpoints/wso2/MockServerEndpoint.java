/*
 * Sends REST calls to a mock server whose base URL comes from the configuration key
 * endpoints.mockserver.url. The constructor builds one SimpleRestConnector logging under
 * MockServerLogger, and it throws IllegalStateException when the key is absent, so a constructed
 * endpoint always holds a connector. Each verb method wraps the requested Class in a GenericType
 * and returns the connector's pair as is.
 */
package cz.obmerel.test.harness.endpoints.wso2;

import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Endpoint for Mock server
 */
public class MockServerEndpoint implements RestEndpoint {

  private RestConnector restConnector;
  private StoreAccessor store;

  /**
   * Constructor of the endpoint.
   *
   * @param store store storage for communication between steps
   */
  public MockServerEndpoint(StoreAccessor store) {
    this.store = store;

    String endpointName = "endpoints.mockserver.url";
    // Optional.ofNullable turns a missing key into the exception below, so no connector is ever
    // built on a null URL.
    restConnector = Optional.ofNullable(store.getConfig(endpointName))
            .map((url) -> new SimpleRestConnector(url, "MockServerLogger"))
            .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with Mock server"));

  }

  /**
   * @see RestConnector#get(String, Map, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
    // The Class is wrapped in a GenericType so the connector can read the response body as that
    // type; post, delete and patch below do the same.
    return restConnector.get(path, properties, new GenericType(responseType), headers);
  }

  /**
   * @see RestConnector#post(String, Entity, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> post(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
    return restConnector.post(path, request, new GenericType(responseType), headers);
  }

  /**
   * @see RestConnector#delete(String, Map, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
    return restConnector.delete(path, properties, new GenericType(responseType), headers);
  }

  /**
   * @see RestConnector#patch(String, Entity, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> patch(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers, boolean rawResponse) {
    return restConnector.patch(path, request, new GenericType(responseType), headers);
  }

  @Override
  public StoreAccessor getStore() {
    // Returns the same accessor that was given to the constructor.
    return store;
  }
}
