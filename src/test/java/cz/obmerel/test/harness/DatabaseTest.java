/*
 * Tests the database endpoints and connectors against one PostgreSQL database. createTables loads
 * the schema scripts once, and each test then runs a scenario class configured by db.properties.
 * The scenarios use a separate PostgresConnector to read back what the endpoints wrote. They also
 * use a hand-written jOOQ table for DSL calls and check the messages thrown for ambiguous keys and
 * missing settings.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.connectors.database.OracleConnector;
import cz.obmerel.test.harness.connectors.database.PostgresConnector;
import cz.obmerel.test.harness.endpoints.autodb.AutoDBEndpoint;
import cz.obmerel.test.harness.endpoints.hypos.hyposdb.HyposDbEndpoint;
import cz.obmerel.test.harness.endpoints.nasdb.NasDbEndpoint;
import cz.obmerel.test.harness.endpoints.ods.OdsEndpoint;
import cz.obmerel.test.harness.endpoints.testautomationdb.TestAutomationDbEndpoint;
import cz.obmerel.test.harness.endpoints.udebs.UdebsEndpoint;
import cz.obmerel.test.harness.support.util.FileReader;

import java.util.Map;

import org.jooq.Record;
import org.jooq.Result;
import org.jooq.TableField;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.jooq.impl.TableRecordImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL server that .ci/postgres starts on 127.0.0.1:55432; the Oracle and
 * MS SQL endpoints use it as their replacement through their URL settings.
 */
class DatabaseTest {

    /**
     * Shared with the scenario classes, which open their own connectors to the same database.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:55432/harness";

    @BeforeAll
    static void createTables() {
        // Runs both scripts as the harness user before any scenario runs; the scenarios depend on
        // the tables and data they create.
        PostgresConnector owner = new PostgresConnector(URL, "harness", "harness");
        owner.executeSql(FileReader.readFileFromResources("sql/ods.sql"));
        owner.executeSql(FileReader.readFileFromResources("sql/created_clients_log.sql"));
    }

    @Test
    void postgresEndpointLogsCreatedClients() {
        Scenarios.run(PostgresScenario.class, "db.properties").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void oracleAndMsSqlEndpointsRunOnTheReplacement() {
        Scenarios.run(OracleScenario.class, "db.properties").testEvents().assertStatistics(s -> s.succeeded(2).failed(0));
    }

    @Test
    void databaseErrorsAreReported() {
        Scenarios.run(DatabaseErrorScenario.class, "db.properties").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    /**
     * A table as jOOQ code generation would write it, for the DSL calls.
     */
    static class ClientTable extends TableImpl<ClientRecord> {
        /**
         * Single instance, passed by ClientRecord to its superclass and queried by the scenarios.
         */
        static final ClientTable CLIENT = new ClientTable();
        /**
         * The VARCHAR column name, registered on this table through createField.
         */
        final TableField<ClientRecord, String> name = createField("name", SQLDataType.VARCHAR, this);

        ClientTable() {
            super("client");
        }

        /**
         * Tells jOOQ which record class to build for rows of this table.
         */
        @Override
        public Class<ClientRecord> getRecordType() {
            return ClientRecord.class;
        }
    }

    /**
     * Public with a no-argument constructor, so jOOQ can create records of it reflectively.
     */
    public static class ClientRecord extends TableRecordImpl<ClientRecord> {
        public ClientRecord() {
            super(ClientTable.CLIENT);
        }
    }
}

@TestScenario
class PostgresScenario {
    @TestCase
    void logsACreatedClient(ScenarioContext harness) {
        TestAutomationDbEndpoint db = harness.getEndpoint(TestAutomationDbEndpoint.class);
        // The ico argument is null, and O'Neil must come back unchanged, which shows the
        // apostrophe survives the insert.
        db.insertCreatedClientInfo("CIF1", "8001011234", null, "2026-12-12 10:00:00", "O'Neil", "web", "node-1");
        Result<Record> rows = new PostgresConnector(DatabaseTest.URL, "harness", "harness")
                .executeSql("select cif, created_by, environment, ico, jenkins, test_case from created_clients_log");
        assertEquals(1, rows.size());
        assertEquals("O'Neil", rows.getValue(0, "created_by"));
        // environment, jenkins and test_case are not among the arguments; the endpoint supplies
        // DigDev, false and the run's TEST_UNIQUE_ID global.
        assertEquals("DigDev", rows.getValue(0, "environment"));
        assertNull(rows.getValue(0, "ico"));
        assertEquals(false, rows.getValue(0, "jenkins"));
        assertEquals(harness.getGlobal("TEST_UNIQUE_ID"), rows.getValue(0, "test_case"));
    }
}

@TestScenario
class OracleScenario {
    @TestCase
    void odsAndNasQueries(ScenarioContext harness) {
        OdsEndpoint ods = harness.getEndpoint(OdsEndpoint.class);
        assertTrue(ods.canAccess());
        // The empty ICO matches exactly one row here; DatabaseErrorScenario shows that an RC with
        // several matching rows, or none, throws instead.
        assertEquals(1001L, ods.getUniPtKey("8001011234", ""));
        assertTrue(ods.checkScoreCardId("SC1"));
        assertFalse(ods.checkScoreCardId("SC2"));
        assertEquals("77", ods.checkSegmentCodeAndGetId("RETAIL", "MASS"));

        NasDbEndpoint nas = harness.getEndpoint(NasDbEndpoint.class);
        assertTrue(nas.checkPresentIdCardOnBlacklist("AB123456"));
        assertFalse(nas.checkPresentIdCardOnBlacklist("ZZ000000"));
        nas.insertUser("7001011234", "Jana", "Novakova");
        assertEquals("Jana", nas.executeSql("select first_name from nasdb_owner.users where rc = '7001011234'").getValue(0, 0));

        // The results keep PostgreSQL types: select 1 comes back as an Integer, while count(*)
        // comes back as a Long.
        assertEquals(1, harness.getEndpoint(AutoDBEndpoint.class).executeSql("select 1 as one").getValue(0, "one"));
        assertEquals(4L, harness.getEndpoint(HyposDbEndpoint.class).executeSql("select count(*) from ods_l1_owner.uni_pt").getValue(0, 0));
    }

    @TestCase
    void dslCalls(ScenarioContext harness) {
        OracleConnector connector = new OracleConnector(DatabaseTest.URL, "harness", "harness");
        DatabaseTest.ClientTable client = DatabaseTest.ClientTable.CLIENT;
        // insertDsl returns the affected row count, which is 1 for the single inserted row.
        assertEquals(1, (int) connector.insertDsl(ctx -> ctx.insertInto(client, client.name).values("Eva").execute()));
        // The row inserted through OracleConnector is read back through the Udebs endpoint, which
        // works on the same database.
        assertEquals("Eva", harness.getEndpoint(UdebsEndpoint.class)
                .executeDsl(ctx -> ctx.selectFrom(client).where(client.name.eq("Eva")).fetchOne()).getValue(client.name));
        // executeStatement passes the raw JDBC Connection to the callback; the URL it reports
        // matches the one the connector was given.
        connector.executeStatement(connection -> assertEquals(DatabaseTest.URL, assertDoesNotThrow(() -> connection.getMetaData().getURL())));
    }
}

@TestScenario
class DatabaseErrorScenario {
    @TestCase
    void missingSettingsAndAmbiguousKeys(ScenarioContext harness) {
        OdsEndpoint ods = harness.getEndpoint(OdsEndpoint.class);
        // The message names both inputs, and a null ICO is printed as null.
        assertEquals("More than one uniPtKey found! (Input RC: 9001011234 ICO: null)",
                assertThrows(IllegalStateException.class, () -> ods.getUniPtKey("9001011234", null)).getMessage());
        assertEquals("No uniPtKey found! (Input RC: 1111111111 ICO: null)",
                assertThrows(IllegalStateException.class, () -> ods.getUniPtKey("1111111111", null)).getMessage());

        // Clearing the URL makes the next use of the endpoint fail with a message that names the
        // missing setting.
        harness.putConfig("endpoints.udebs.url", null);
        assertEquals("You need to configure endpoints.udebs.url to work with Udebs Database",
                assertThrows(IllegalStateException.class, () -> harness.getEndpoint(UdebsEndpoint.class).executeSql("select 1")).getMessage());
        // Without a password, canAccess answers false instead of throwing, while executeSql
        // throws.
        harness.putConfig("credentials.nasdb.password", null);
        assertFalse(harness.getEndpoint(NasDbEndpoint.class).canAccess());
        assertThrows(IllegalStateException.class, () -> harness.getEndpoint(NasDbEndpoint.class).executeSql("select 1"));
    }
}
