package cz.obmerel.test.harness.endpoints.nasdb;

import cz.obmerel.test.harness.connectors.database.OracleConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Optional;

import org.jooq.Result;

public class NasDbEndpoint implements Endpoint {

    private final StoreAccessor store;
    /**
     * One connector per thread, created lazily on first use, so config and credentials are read
     * only when a thread first runs a query.
     */
    private final ThreadLocal<OracleConnector> connector = ThreadLocal.withInitial(this::initConnector);

    public NasDbEndpoint(StoreAccessor store) {
        this.store = store;
    }

    /**
     *  Insert a new user with given data into NAS.
     *
     * @param rc - birth number of the user
     * @param firstName - first name of the user
     * @param lastName - last name of the user
     * @throws IllegalStateException - Failed to insert new user
     */
    public void insertUser(String rc, String firstName, String lastName) {
        connector.get().executeStatement(connection -> {
            try {
                // The birth number fills both the first and second parameters; the procedure takes
                // four arguments.
                CallableStatement call = connection.prepareCall("{ call nasdb_owner.insertuser(?,?,?,?) }");
                    call.setString(1, rc);
                    call.setString(2, rc);
                    call.setString(3, firstName);
                    call.setString(4, lastName);

                    call.execute();

            } catch (SQLException e) {
                // Checked SQL failures are rethrown unchecked so the lambda can run inside
                // executeStatement.
                throw new IllegalStateException(String.format("Failed to insert new user (rc: %s, name: %s %s) into NAS DB", rc, firstName, lastName), e);
            }
        });
    }


    /**
     *  Check if idCard is present in Blacklist.
     *
     * @param idCard - id card number
     * @return true if the id card is on the blacklist
     */
    public boolean checkPresentIdCardOnBlacklist(String idCard) {
        // The value is embedded as a quoted literal, so it must pass through escapeSql; a null
        // idCard becomes the text null inside the quotes.
        String sql = "select * from nasdb_owner.blist_lost_id_card d where d.id_card_num = '" + escapeSql(idCard) + "'";
        return executeSql(sql).size() > 0;
    }

    @Override
    public boolean canAccess() {
        return AuthSupport.hasCredentials("nasdb", store);
    }

    public Result<org.jooq.Record> executeSql(String sql) {
        return connector.get().executeSql(sql);
    }

    /**
     * Fails with IllegalStateException when the URL config is missing; credentials are looked up
     * before that check.
     */
    private OracleConnector initConnector() {
        String endpointName = "endpoints.nasdb.url";
        Credentials credentials = AuthSupport.getCredentials("nasdb", store);
        return Optional.ofNullable(store.getConfig(endpointName))
            .map(url -> new OracleConnector(url, credentials.getUsername(), credentials.getPassword()))
            .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with NAS DB"));
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
