package cz.obmerel.test.harness.endpoints.udebs;

import cz.obmerel.test.harness.connectors.database.OracleConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;

import java.util.Optional;
import java.util.function.Function;

import org.jooq.DSLContext;
import org.jooq.Result;
import org.jooq.Routine;
import org.jooq.TableRecord;

/**
 * Endpoint for Udebs DB
 */
public class UdebsEndpoint implements Endpoint {

  /**
   * Each thread lazily builds its own connector on first use, so parallel steps never share one
   * database connection; a missing url fails only at that first call.
   */
  private final ThreadLocal<OracleConnector> udebsConnector = ThreadLocal.withInitial(this::initConnector);

  private final StoreAccessor store;

  /**
   * Constructor of the endpoint.
   *
   * @param store storage for communication between steps
   */
  public UdebsEndpoint(StoreAccessor store) {
    this.store = store;
  }

  /**
   * @see OracleConnector#executeDsl(Function)
   */
  public <R extends TableRecord<R>> R executeDsl(Function<DSLContext, R> query) {
    return udebsConnector.get().executeDsl(query);
  }

  /**
   * @see OracleConnector#executeProcedure(Routine)
   */
  public <R extends Routine<?>> R executeProcedure(R procedure) {
    return udebsConnector.get().executeProcedure(procedure);
  }

  /**
   * @see OracleConnector#executeSql(String)
   */
  public Result<org.jooq.Record> executeSql(String sql) {
    return udebsConnector.get().executeSql(sql);
  }

  /**
   * Check if this endpoint can be accessed according to the available credentials.
   *
   * @return true if endpoint can be called, false otherwise.
   */
  @Override
  public boolean canAccess() {
    // Access depends only on stored "udebs" credentials, not on whether the url is configured.
    return AuthSupport.hasCredentials("udebs", store);
  }

  private OracleConnector initConnector() {
    String endpointName = "endpoints.udebs.url";
    // Credentials are read before the url is checked, so both must be available when the connector
    // is first requested.
    Credentials credentials = AuthSupport.getCredentials("udebs", store);
    // A missing url config raises IllegalStateException naming the key rather than creating a
    // connector with a null url.
    return Optional.ofNullable(store.getConfig(endpointName))
        .map(url -> new OracleConnector(url, credentials.getUsername(), credentials.getPassword()))
        .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with Udebs Database"));
  }
}
