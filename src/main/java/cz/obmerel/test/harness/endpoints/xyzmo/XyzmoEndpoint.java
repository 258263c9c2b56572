/*
 * Sends REST calls to Xyzmo at the base URL from endpoints.xyzmo.url, with the given port
 * appended. The constructor builds one SimpleRestConnector logging under XyzmoLogger and throws
 * IllegalStateException when the key is absent. Each verb wraps the Class in a GenericType and
 * delegates to that connector.
 */
package cz.obmerel.test.harness.endpoints.xyzmo;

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
 * Endpoint for Xyzmo
 */
public class XyzmoEndpoint implements RestEndpoint {

  private RestConnector restConnector;
  private StoreAccessor store;

  /**
   * Constructor of the endpoint.
   *
   * @param store store storage for communication between steps
   * @param port port appended to the configured url
   */
  public XyzmoEndpoint(StoreAccessor store, Integer port) {
    this.store = store;

    // The port is joined with a colon, so a configured base and port 8443 give base:8443. A base
    // ending in a slash or path would get the port after it, and a null port is concatenated as
    // the text null.
    restConnector = Optional.ofNullable(store.getConfig("endpoints.xyzmo.url"))
        .map((url) -> url + ":" + port)
        .map((url) -> new SimpleRestConnector(url, "XyzmoLogger"))
        .orElseThrow(() -> new IllegalStateException("You need to configure endpoints.xyzmo.url to work with Xyzmo"));
  }

  /**
   * @see RestConnector#get(String, Map, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
    // Builds a new GenericType from the Class on each call; post, delete and patch below follow
    // the same pattern.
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
    // Returns the accessor that was passed to the constructor.
    return store;
  }
}
