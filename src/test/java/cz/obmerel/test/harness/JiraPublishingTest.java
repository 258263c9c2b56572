/*
 * Checks that test results are published to Jira over REST, against a StubServer that records the
 * requests it receives. Each test reads the current recorded count, runs a scenario with
 * jira.test.publish and jira.test.cycleonly set, and inspects only what was recorded afterwards.
 * Both REST base URLs in the run point at the stub, whose constructor is given the test resource
 * jira/jira.properties. resultFor finds a recorded result by the testCaseKey in its body.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.skippedWithReason;
import static org.junit.platform.testkit.engine.EventConditions.test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.obmerel.test.harness.annotations.JiraTestCase;
import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.exception.HarnessException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

class JiraPublishingTest {

    /**
     * Shared by all tests: started in startJira and closed in stopJira.
     */
    private static StubServer jira;

    @BeforeAll
    static void startJira() throws Exception {
        jira = new StubServer("jira/JiraStub.java", "src/test/resources/jira/jira.properties");
    }

    @AfterAll
    static void stopJira() {
        jira.close();
    }

    /**
     * Both REST base URLs are built from the stub's URL, so every publishing call goes to the
     * stub.
     */
    private static EngineExecutionResults run(Class<?> scenario, String publish, String cycleOnly) {
        return Scenarios.run(scenario, "jira.properties", Map.of("jira.test.publish", publish, "jira.test.cycleonly", cycleOnly,
                "jira.test.zephyr", jira.url() + "/rest/atm/1.0/", "jira.test.core", jira.url() + "/rest/api/2/"));
    }

    /**
     * What the Jira stand-in recorded since the given count.
     */
    private static List<JsonNode> recordedAfter(int count) throws Exception {
        String json = jira.read("/recorded");
        List<JsonNode> all = new ArrayList<>();
        new ObjectMapper().readTree(json).forEach(all::add);
        return all.subList(count, all.size());
    }

    private static JsonNode resultFor(List<JsonNode> recorded, String testCase) {
        // orElseThrow throws NoSuchElementException when no recorded result carries that key.
        return recorded.stream().filter(r -> testCase.equals(r.at("/body/testCaseKey").asText())).findFirst().orElseThrow();
    }

    @Test
    void resultsArePublishedToTheCycleOrAsPlainResults() throws Exception {
        // recordedAfter(0) is the full list, so its size is where this run's records start.
        int before = recordedAfter(0).size();
        EngineExecutionResults results = run(JiraScenario.class, "true", "false");
        // passes succeeds, fails fails, and unknownCase is skipped because HAR-9 is not found in
        // Jira.
        results.testEvents().assertStatistics(s -> s.succeeded(1).failed(1).skipped(1));
        results.testEvents().assertThatEvents().haveExactly(1, event(test("unknownCase"),
                skippedWithReason(r -> r.contains("Cannot find Test Case with id 'HAR-9' in Jira"))));

        List<JsonNode> recorded = recordedAfter(before);
        // One result for each of HAR-1 and HAR-2 (both on passes) and one for HAR-3; the skipped
        // HAR-9 sends nothing.
        assertEquals(3, recorded.size());
        JsonNode first = resultFor(recorded, "HAR-1");
        // Results in the test cycle HAR-C1 are posted under
        // testrun/HAR-C1/testcase/<key>/testresult.
        assertEquals("testrun/HAR-C1/testcase/HAR-1/testresult", first.get("path").asText());
        assertEquals("HAR", first.at("/body/projectKey").asText());
        assertEquals("Pass", first.at("/body/status").asText());
        assertEquals("JIRAUSER10", first.at("/body/executedBy").asText());
        assertEquals("DigDev", first.at("/body/environment").asText());
        assertEquals("1.2.0", first.at("/body/version").asText());
        // The stored comment "client 42\ncreated" is prefixed with "Data from Test
        // Execution:<br>", and its newline becomes <br>.
        assertEquals("Data from Test Execution:<br>client 42<br>created", first.at("/body/comment").asText());
        assertEquals("https://ci.example/job/7", first.at("/body/customFields/Jenkins Execution").asText());
        assertEquals("testrun/HAR-C1/testcase/HAR-2/testresult", resultFor(recorded, "HAR-2").get("path").asText());
        JsonNode failed = resultFor(recorded, "HAR-3");
        // HAR-3 is posted to the plain testresult path rather than under the cycle.
        assertEquals("testresult", failed.get("path").asText());
        assertEquals("Fail", failed.at("/body/status").asText());
        // A failure comment is "Error Details:<br>", the exception class name, ": " and its
        // message.
        assertEquals("Error Details:<br>" + HarnessException.class.getName() + ": transfer refused", failed.at("/body/comment").asText());
    }

    @Test
    void cycleOnlyAndPublishingOffLimitWhatIsSent() throws Exception {
        int before = recordedAfter(0).size();
        run(JiraScenario.class, "true", "true");
        // With cycleonly on, only the two cycle results are sent. They are sorted because the
        // order of the two requests is not fixed.
        assertEquals(List.of("HAR-1", "HAR-2"), recordedAfter(before).stream().map(r -> r.at("/body/testCaseKey").asText()).sorted().toList());

        before = recordedAfter(0).size();
        // With publishing off nothing is sent, and unknownCase now succeeds because HAR-9 is not
        // looked up, which gives 2 succeeded and 1 failed.
        run(JiraScenario.class, "false", "false").testEvents().assertStatistics(s -> s.succeeded(2).failed(1));
        assertEquals(0, recordedAfter(before).size());
    }

    @Test
    void failingBeforeAllPublishesItsFailure() throws Exception {
        int before = recordedAfter(0).size();
        run(JiraBeforeAllScenario.class, "true", "false");
        List<JsonNode> recorded = recordedAfter(before);
        // Only HAR-2, the one case on the scenario, is published, and it is published as a
        // failure.
        assertEquals(1, recorded.size());
        assertEquals("Fail", resultFor(recorded, "HAR-2").at("/body/status").asText());
    }
}

@TestScenario
class JiraScenario {
    @TestCase
    @JiraTestCase(id = "HAR-1")
    @JiraTestCase(id = "HAR-2")
    void passes(ScenarioContext harness) {
        // The harness reads this key for the comment of the published result.
        harness.store("reports.tmfj.execution.comment", "client 42\ncreated");
    }

    @TestCase
    @JiraTestCase(id = "HAR-3")
    void fails() {
        throw new HarnessException("transfer refused");
    }

    @TestCase
    @JiraTestCase(id = "HAR-9")
    void unknownCase() {
    }
}

@TestScenario
class JiraBeforeAllScenario {
    @BeforeAll
    void setUp() {
        throw new IllegalStateException("no data");
    }

    @TestCase
    @JiraTestCase(id = "HAR-2")
    public void logout() {
    }
}
