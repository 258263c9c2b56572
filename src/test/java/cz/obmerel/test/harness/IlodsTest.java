/*
 * Checks the ILODS endpoint and the MWF request builder against a StubServer that records the
 * requests it receives, after ODS data is loaded into the local PostgreSQL database. Each test
 * first notes how many requests the stub has recorded, then runs one scenario through
 * Scenarios.run. It inspects only the requests recorded after that count, so earlier runs against
 * the same stub do not affect the checks. The stub is started once for the class, and its port
 * becomes the server address given to the harness.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.connectors.database.PostgresConnector;
import cz.obmerel.test.harness.endpoints.ilodsserver.IlodsServerEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mwf.ApiVersion;
import cz.obmerel.test.harness.support.mwf.Builders;
import cz.obmerel.test.harness.support.mwf.MwfRequest;
import cz.obmerel.test.harness.support.mwf.Parameter;
import cz.obmerel.test.harness.support.mwf.TifClient;
import cz.obmerel.test.harness.support.util.FileReader;

import itSodTesting.sharedResources.objects.ilods.enumerations.IlApplTp;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlBusProdClass;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlSubType;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

/**
 * Sends ILODS requests to the ILODS stand-in, with ODS on the local PostgreSQL server.
 */
class IlodsTest {

    /**
     * Shared by both tests: started in start and closed in stop.
     */
    private static StubServer ilods;

    @BeforeAll
    static void start() throws Exception {
        // Loads sql/ods.sql into the database at DatabaseTest.URL before any scenario runs.
        new PostgresConnector(DatabaseTest.URL, "harness", "harness").executeSql(FileReader.readFileFromResources("sql/ods.sql"));
        ilods = new StubServer("ilods/IlodsStub.java", "1001");
    }

    @AfterAll
    static void stop() {
        ilods.close();
    }

    /**
     * The environment name goes in ilods.test.env, and ilods.server points at the stub on the
     * loopback address and its port.
     */
    static EngineExecutionResults run(Class<?> scenario, String environment) {
        return Scenarios.run(scenario, "ilods.properties", Map.of("ilods.test.env", environment, "ilods.server", "127.0.0.1:" + ilods.port()));
    }

    /**
     * Reads the stub's /recorded JSON array into a list. Each call fetches it fresh, so taking the
     * size before a run marks where that run's requests start.
     */
    private static List<JsonNode> recorded() throws Exception {
        List<JsonNode> all = new ArrayList<>();
        new ObjectMapper().readTree(ilods.read("/recorded")).forEach(all::add);
        return all;
    }

    @Test
    void dataSetupRequestsReachTheServer() throws Exception {
        int before = recorded().size();
        run(IlodsScenario.class, "DEV").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        // The seven actions are setsUpClientData's calls in order, including the second SET_SCORE
        // for the unknown party. None of the three calls expected to throw appears, so they fail
        // before any request is sent.
        List<JsonNode> sent = recorded().subList(before, recorded().size());
        assertEquals(List.of("TEST", "ODS_SET_SCORE", "ODS_SET_TURNOVERS", "ODS_SET_INFOLIMIT", "ODS_SET_SEGMENT", "ODS_SET_SCORE", "UTILS_SEND_MAIL"),
                sent.stream().map(r -> r.get("action").asText()).toList());
        // The source log id ends with the signature of the test method that sent the request.
        assertTrue(sent.get(1).get("srcSysLogId").asText().endsWith("setsUpClientData(cz.obmerel.test.harness.ScenarioContext)"));
        // sent.get(1) is the first ODS_SET_SCORE request; at() takes a JSON Pointer into its
        // objects.
        JsonNode score = sent.get(1).at("/objects/UNI_PT_SC_DATA");
        assertEquals(1001, score.get("UniPtKey").asInt());
        assertEquals("SC1", score.get("ScTpCode").asText());
        assertEquals("DEV", score.get("Environment").asText());
        // Index 4 is the ODS_SET_SEGMENT request.
        assertEquals("77", sent.get(4).at("/objects/UNI_PT_SEGM_DATA/SrcRole").asText());
        // Index 6 is the UTILS_SEND_MAIL request sent by the static sendEmail.
        assertEquals("Daily report", sent.get(6).at("/objects/SUBJECT").asText());
    }

    @Test
    void mwfRequestIsBuiltSentAndMapped() throws Exception {
        int before = recorded().size();
        run(MwfScenario.class, "TST1").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        // The MWF call is the first request after the count. Its version "002" is GetClient's
        // versionTST1, because this run uses environment TST1.
        JsonNode mwf = recorded().get(before);
        assertEquals("002", mwf.at("/objects/MWF_VERSION").asText());
        assertEquals("HUB_CBL", mwf.at("/objects/TIF_CLIENT").asText());
        assertEquals("Jana", mwf.at("/objects/PARAMS/firstName").asText());
    }
}

@ApiVersion(versionTST1 = "002")
interface GetClient extends MwfRequest<GetClient, GetClient.Client> {
    @Parameter(name = "firstName")
    GetClient firstName(String firstName);

    @Parameter(name = "lastName")
    GetClient lastName(String lastName);

    interface Client {
        @Parameter(name = "clientName")
        String clientName();

        @Parameter(name = "status")
        String status();
    }
}

/**
 * Declares no ApiVersion and no parameters; sending it fails with "XML definition for
 * GetAccount_001 is not found".
 */
interface GetAccount extends MwfRequest<GetAccount, GetClient.Client> {
}

@TestScenario
class IlodsScenario {
    @TestCase
    void setsUpClientData(ScenarioContext harness) {
        IlodsServerEndpoint ilods = harness.getEndpoint(IlodsServerEndpoint.class);
        assertTrue(ilods.sendTestRequest().startsWith("ILODS test server is running"));
        // "0" is the result returned for an accepted request; the unknown party below gets "2".
        assertEquals("0", ilods.setScore("SC1", "8001011234", ""));
        assertEquals("0", ilods.setTurnovers("123456789/0800", "CIF1", 5000));
        assertEquals("0", ilods.setInfolimit(IlBusProdClass.LOAN, IlType.PREAPPROVED, IlSubType.STANDARD, 150000,
                IlApplTp.IB, "8001011234", null));
        assertEquals("0", ilods.setSegment("RETAIL", "MASS", "8001011234", ""));
        // a party the server does not know
        assertEquals("2", ilods.setScore("SC1", "7501011234", ""));
        IlodsServerEndpoint.sendEmail("Daily report", "All green");

        // Each of these three calls throws before reaching the server, as none of them shows up in
        // the recorded actions.
        assertThrows(IllegalStateException.class, () -> ilods.setScore("SC9", "8001011234", ""));
        assertThrows(IllegalStateException.class, () -> ilods.setTurnovers("1", "CIF1", new int[] {1, 2}));
        assertThrows(HarnessException.class, () -> ilods.setInfolimit(IlBusProdClass.CLIP, IlType.PREAPPROVED, IlSubType.STANDARD, 1,
                IlApplTp.IB, "8001011234", null));
    }
}

@TestScenario
class MwfScenario {
    @TestCase
    void callsMwf(ScenarioContext harness) {
        // send() returns the response mapped to Client and also stores it in the context under
        // "Client", as the map compared below shows.
        GetClient.Client client = Builders.newMwfBuilder(GetClient.class, TifClient.HUB_CBL, harness)
                .firstName("Jana")
                .lastName("Novakova")
                .send();
        assertEquals("Jana Novakova", client.clientName());
        assertEquals(Map.of("clientName", "Jana Novakova", "status", "ACTIVE"), harness.get("Client"));
        // pollUntil repeats the call, waiting 10 ms between tries, until status() equals "ACTIVE",
        // and then returns that response.
        assertEquals("ACTIVE", Builders.newMwfBuilder(GetClient.class, TifClient.HUB_CBL, harness).firstName("Eva")
                .pollUntil(GetClient.Client::status).retryDelayMillis(10).isEqual("ACTIVE").status());
        assertEquals("XML definition for GetAccount_001 is not found", assertThrows(HarnessException.class,
                () -> Builders.newMwfBuilder(GetAccount.class, TifClient.NAS_CBL, harness).send()).getMessage());
    }
}
