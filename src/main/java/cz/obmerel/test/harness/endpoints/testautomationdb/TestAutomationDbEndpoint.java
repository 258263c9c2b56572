/*
 * Records clients created during tests as rows in a Postgres table and can run arbitrary SQL
 * against that database. Each thread lazily gets its own PostgresConnector through a ThreadLocal,
 * built from endpoints.testautomationdb.url on that thread's first executeSql call.
 * insertCreatedClientInfo fills a fixed INSERT template by text substitution, quoting and escaping
 * the caller's values. It also adds the environment alias, the test id from the global store and a
 * build flag, then executes the statement and logs it.
 */
package cz.obmerel.test.harness.endpoints.testautomationdb;

import cz.obmerel.test.harness.connectors.database.PostgresConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.CommonEndpoint;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jooq.Result;

/**
 * Manages data in a Test Automation Database.
 * Currently the data are being stored in a table called 'created_clients_log'.
 */
public class TestAutomationDbEndpoint extends CommonEndpoint
{
    private static final String NAME = "cli_creator";
    private static final String PASS = "<password>";
    /**
     * Quoted placeholders take escaped text. #ICO, #JENKINS and #GRID_NODE stay bare because their
     * replacements bring their own quotes or are SQL literals such as null, true or false.
     */
    private static final String INSERT_CREATED_CLIENT_SQL = "INSERT INTO created_clients_log (cif, birth_number, ico, environment, " +
            "time_created, created_by, test_case, platform, jenkins, grid_node) VALUES ('#CLIENT_CIF', '#BIRTH_NUMBER', #ICO, '#ENVIRONMENT', '#TTME_CREATED', " +
            "'#CREATED_BY', '#TEST_CASE', '#PLATFORM', #JENKINS, #GRID_NODE)";
    /**
     * Each thread gets a separate connector. A missing URL surfaces as IllegalStateException on
     * that thread's first query, not when the endpoint is constructed.
     */
    private final ThreadLocal<PostgresConnector> testAutomationDbConnector = ThreadLocal.withInitial(this::initConnector);
    private final StoreAccessor storeAccessor;
    private static final Logger logger = LogManager.getLogger(TestAutomationDbEndpoint.class);

    public TestAutomationDbEndpoint(final StoreAccessor storeAccessor)
    {
        super(storeAccessor);
        this.storeAccessor = storeAccessor;
    }

    /**
     * Runs the statement on the calling thread's connector, creating the connector on first use,
     * and returns the jOOQ Result.
     */
    public Result<org.jooq.Record> executeSql(final String sqlToExecute)
    {
        return testAutomationDbConnector.get().executeSql(sqlToExecute);
    }

    public void insertCreatedClientInfo(final String cif,
                               final String birthNumber,
                               final String ico,
                               final String dateTimeCreated,
                               final String bankerUsername,
                               final String platform,
                               final String gridNode)
    {
        // String.replace rejects a null replacement, so cif, birthNumber, dateTimeCreated,
        // bankerUsername and platform must be non-null. ico and gridNode may be null and become
        // SQL null.
        final String sqlToExecute = INSERT_CREATED_CLIENT_SQL.replace("#CLIENT_CIF", escapeSqlValue(cif))
                .replace("#BIRTH_NUMBER", escapeSqlValue(birthNumber))
                .replace("#ICO", handlePossibleNullValue(ico))
                .replace("#ENVIRONMENT", getEnvironment().getJiraAlias())
                .replace("#TTME_CREATED", escapeSqlValue(dateTimeCreated))
                .replace("#CREATED_BY", escapeSqlValue(bankerUsername))
                .replace("#TEST_CASE", storeAccessor.getGlobal(HarnessConfigConstants.TEST_UNIQUE_ID))
                .replace("#PLATFORM", escapeSqlValue(platform))
                .replace("#JENKINS", getRunOnJenkinsValue())
                .replace("#GRID_NODE", handlePossibleNullValue(gridNode));
        executeSql(sqlToExecute);
        logger.info("Created client data logged in Test Automation Database. Executed sql: " + sqlToExecute);
    }

    private String handlePossibleNullValue(final String value)
    {
        // For example, null becomes the unquoted literal null, and O'Neil becomes 'O''Neil' with
        // surrounding quotes.
        return value == null
                ? "null"
                : "'" + escapeSqlValue(value) + "'";
    }

    // Doubles single quotes so the value cannot break out of its SQL string literal
    private String escapeSqlValue(final String value)
    {
        return value == null
                ? null
                : value.replace("'", "''");
    }

    private String getRunOnJenkinsValue()
    {
        // Only the presence of the build URL setting matters, not its value, giving "true" or
        // "false" for the jenkins column.
        final boolean runOnJenkins = storeAccessor.getConfig(HarnessConfigConstants.JENKINS_BUILD_URL) != null;
        return Boolean.toString(runOnJenkins);
    }

    private PostgresConnector initConnector()
    {
        final String endpointUrl = "endpoints.testautomationdb.url";
        return Optional.ofNullable(storeAccessor.getConfig(endpointUrl))
                .map(url -> new PostgresConnector(url, NAME, PASS))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointUrl + " to work with Test Automation Database"));
    }
}
