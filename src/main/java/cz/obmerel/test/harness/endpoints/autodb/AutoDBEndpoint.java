package cz.obmerel.test.harness.endpoints.autodb;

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
 * Database endpoint; each thread gets its own OracleConnector, opened lazily on the first query
 * made by that thread.
 */
public class AutoDBEndpoint implements Endpoint {
    /**
     * ThreadLocal keeps connectors from being shared across parallel test threads; construction
     * itself neither reads config nor connects.
     */
    private final ThreadLocal<OracleConnector> autoDbConnector = ThreadLocal.withInitial(this::initConnector);
    private final StoreAccessor store;

    public AutoDBEndpoint(StoreAccessor store) {
        this.store = store;
    }

    /**
     * Executes jOOQ statement (passed as lambda) against the AUTO DB.
     * <p>
     * Usage:
     * <code>
     * AutoDBRecord record = autoDbEndpoint.executeDsl(dslContext-> dslContext.selectFrom(AUTO_DB).fetchOne())
     * </code>
     */
    public <R extends TableRecord<R>> R executeDsl(Function<DSLContext, R> query) {
        return autoDbConnector.get().executeDsl(query);
    }

    /**
     * Executes jOOQ Routine passed as a parameter.
     * <p>
     * Usage:
     * <code>
     * AutoDBEndpoint.executeProcedure(new PR_SQUARE());
     * </code>
     */
    public <R extends Routine<?>> R executeProcedure(R procedure) {
        return autoDbConnector.get().executeProcedure(procedure);
    }

    /**
     * Executes raw SQL passed as a string.
     * <p>
     * Usage:
     * <code>
     * AutoDBEndpoint.executeSql("SELECT * from AUTO_DB S");
     * </code>
     */
    public Result<org.jooq.Record> executeSql(String sql) {
        return autoDbConnector.get().executeSql(sql);
    }

    private OracleConnector initConnector() {
        String endpointName = "endpoints.auto-db.url";
        // Credentials are fetched before the URL is checked, so a credential lookup runs even when
        // the URL is missing.
        Credentials credentials = AuthSupport.getCredentials("auto-db", store);

        // A missing "endpoints.auto-db.url" throws on the first query in each thread, not when the
        // endpoint is built.
        return Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new OracleConnector(url, credentials.getUsername(), credentials.getPassword()))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with Udebs Database"));
    }
}
