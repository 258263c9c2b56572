/*
 * Sends REST calls through the WSO2 gateway using one connector chosen at construction. When
 * endpoints.wso2.remote reads as true, a RemoteWso2Connector is used. Otherwise an
 * ExtendedRestConnector is built on endpoints.wso2.gw.url with the given read timeout and wrapped
 * by PerformanceWrapper when performance reporting is on; a missing URL throws
 * IllegalStateException. The verb methods delegate to that connector. close publishes its report
 * when reporting is on, so close should come after the requests that belong in the report.
 */
package cz.obmerel.test.harness.endpoints.wso2;

import cz.obmerel.test.harness.connectors.rest.ExtendedRestConnector;
import cz.obmerel.test.harness.connectors.rest.ExtendedRestResponse;
import cz.obmerel.test.harness.connectors.rest.ResponseHandler;
import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.connectors.wso2.RemoteWso2Connector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;
import cz.obmerel.test.harness.performance.PerformanceWrapper;
import cz.obmerel.test.harness.support.auth.AuthSupport;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Endpoint for WSO2 Gateway. When performance reporting is enabled, the connector is wrapped to collect a performance report.
 */
public class Wso2GatewayEndpoint implements RestEndpoint {

  private RestConnector restConnector;
  private StoreAccessor store;

  /**
   * Constructor of the endpoint. Uses default read timeout of 10.
   *
   * @param store store storage for communication between steps
   */
  public Wso2GatewayEndpoint(StoreAccessor store) {
    // Delegates to the other constructor with the harness-wide default read timeout constant.
    this(store, HarnessConfigConstants.DEFAULT_REST_READ_TIMEOUT);
  }

  /**
   * Constructor of the endpoint.
   *
   * @param store store storage for communication between steps
   * @param readTimeout read timeout
   */
  public Wso2GatewayEndpoint(StoreAccessor store, Long readTimeout) {
    this.store = store;
    // Boolean.valueOf ignores case and gives false for any other text, and the filter drops false.
    // So "TRUE" selects the remote connector, while "yes", "false" or a missing key falls through
    // to the gateway URL. The remote branch gets neither the read timeout nor the performance
    // wrapper.
    restConnector = Optional.ofNullable(store.getConfig("endpoints.wso2.remote")).map(Boolean::valueOf)
            .filter(t -> t)
            .<RestConnector>map((remote) -> new RemoteWso2Connector(store))
            .orElseGet(() -> Optional.ofNullable(store.getConfig("endpoints.wso2.gw.url"))
                    .<RestConnector>map((url) -> new ExtendedRestConnector(url, "Wso2GatewayLogger", readTimeout))
                    .map((c) -> isPerformanceTest(store) ? PerformanceWrapper.wrap(c, "wso2-performance-report.jtl", store, RestConnector.class) : c)
                    .orElseThrow(() -> new IllegalStateException("You need to configure endpoints.wso2.gw.url to work with WSO2")));

  }

  /**
   * @see RestConnector#get(String, Map, GenericType, Map)
   */
  @Override
  public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, Class<T> responseType, Map<String, Object> headers) {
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
  public void close() {
    if (isPerformanceTest(store)) {
      restConnector.publishReport(store);
    }
  }

  private static boolean isPerformanceTest(StoreAccessor store) {
    // This is an exact, case-sensitive match: "TRUE" leaves reporting off here even though the
    // remote flag accepts it.
    return "true".equals(store.getConfig("performance.report.enable"));
  }

  @Override
  public <T> Pair<Integer, ExtendedRestResponse<T>> postExtended(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers) {
    // Unlike the verbs above, this passes the Class straight to the connector without a
    // GenericType.
    return restConnector.postExtended(path, request, responseType, headers);
  }

  public Wso2GatewayEndpoint registerResponseHandler(ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response> responseHandler) {
    // Registers the handler on the connector chosen at construction and returns this, so calls can
    // be chained.
    restConnector.registerResponseHandler(responseHandler);
    return this;
  }

  public String getClientSecret(String clientKey) {
    // AuthSupport resolves the value for clientKey under the WSO2 keys path of the vault.
    return AuthSupport.getClientSecret(clientKey, store, HarnessConfigConstants.VAULT_WSO2_KEYS_PATH);
  }

  @Override
  public StoreAccessor getStore() {
    return store;
  }
}
