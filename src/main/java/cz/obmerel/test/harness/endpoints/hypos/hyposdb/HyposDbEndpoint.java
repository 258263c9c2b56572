/*
 * Gives tests SQL access to a database whose URL is read from the config key
 * "endpoints.hyposdb.url". Each thread gets its own MsSqlConnector, built lazily on that thread's
 * first executeSql call. The connector uses the credentials stored under "hypos-db" when the store
 * has them, and the bare URL otherwise. If the URL is not configured, that first call on each
 * thread throws IllegalStateException.
 */
package cz.obmerel.test.harness.endpoints.hypos.hyposdb;

import cz.obmerel.test.harness.connectors.database.MsSqlConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;

import java.util.Optional;

import org.jooq.Result;

public class HyposDbEndpoint implements Endpoint {

    private final StoreAccessor store;
    /**
     * initConnector runs only on a thread's first get(), not during field initialisation, so the
     * store field assigned in the constructor is already set when it is read.
     */
    private final ThreadLocal<MsSqlConnector> hyposDbConnector = ThreadLocal.withInitial(this::initConnector);

    private static final String endpointName = "endpoints.hyposdb.url";

    public HyposDbEndpoint(StoreAccessor store) {
        this.store = store;
    }

    /**
     * Every call on the same thread reuses one connector, and any configuration error from
     * initConnector surfaces here rather than in the constructor.
     */
    public Result<org.jooq.Record> executeSql(String sql) {
        return hyposDbConnector.get().executeSql(sql);
    }

    private MsSqlConnector initConnector() {
        String credentialsValue = "hypos-db";
        // A null config value becomes an empty Optional, which skips the map step and reaches
        // orElseThrow.
        Optional<String> configEndpointValue = Optional.ofNullable(
                store.getConfig(endpointName)
        );

        return configEndpointValue
                .map(url ->
                        {
                            // Credentials are optional: when none are stored under the key, the
                            // connector is built from the URL alone.
                            if (AuthSupport.hasCredentials(credentialsValue, store)) {
                                Credentials credentials = AuthSupport.getCredentials(credentialsValue, store);
                                return new MsSqlConnector(url, credentials);
                            }

                            return new MsSqlConnector(url);
                        }
                )

                .orElseThrow(
                        () -> new IllegalStateException(
                                String.format("You need to configure %s to work with Hypos Database", endpointName)
                        )
                );
    }
}
