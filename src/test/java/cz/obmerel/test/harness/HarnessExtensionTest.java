/*
 * Runs small scenario classes through the harness with the JUnit Platform test kit and checks the
 * events that come back. The areas covered are config loading, skipping by environment, defect,
 * global key and browser, the per-test and global stores, endpoint reuse and closing, and failures
 * thrown from a @BeforeAll. Each test calls Scenarios.run with a scenario class, a config file
 * name and usually a map of extra properties, then asserts on test or container event statistics.
 * CLOSED is static state shared across runs: CountingEndpoint appends to it on close, so a test
 * that counts closings clears it first.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedSuccessfully;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.skippedWithReason;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.instanceOf;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import cz.obmerel.test.harness.annotations.Defect;
import cz.obmerel.test.harness.annotations.EnableIfSet;
import cz.obmerel.test.harness.annotations.Environment;
import cz.obmerel.test.harness.annotations.NonConcurrentTestScenario;
import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.annotations.TestScenarioWithOrder;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.data.Browser;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.exception.BeforeAllHarnessException;
import cz.obmerel.test.harness.exception.HarnessException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

class HarnessExtensionTest {

    /**
     * Names of closed CountingEndpoint instances, in closing order; a thread-safe list because the
     * endpoints append to it while the harness runs and the assertions read it afterwards.
     */
    static final List<String> CLOSED = new CopyOnWriteArrayList<>();

    /**
     * Endpoint that only records its name in CLOSED when closed. The two constructors match the
     * two getEndpoint forms used in ContextScenario: without a name the instance records
     * "default", with one it records that name.
     */
    public static class CountingEndpoint implements Endpoint {
        private final String name;

        public CountingEndpoint(StoreAccessor store) {
            this(store, "default");
        }

        /**
         * The store is accepted so the constructor fits what the harness passes, but it is not
         * kept.
         */
        public CountingEndpoint(StoreAccessor store, String name) {
            this.name = name;
        }

        @Override
        public void close() {
            HarnessExtensionTest.CLOSED.add(name);
        }
    }

    @Test
    void scenarioRunsWithChainedConfigAndSystemProperty() {
        // ConfiguredScenario expects core.fromSystem to come out as "from-system", the value given
        // here for core.system.value.
        Scenarios.run(ConfiguredScenario.class, "core.properties", Map.of("core.system.value", "from-system"))
                .testEvents().assertStatistics(s -> s.started(1).succeeded(1));
    }

    @Test
    void missingEnvironmentTypeOrConfigFailsTheTests() {
        // A config without environment.type fails the single test. A null file name fails before
        // any test, so the second check reads container events rather than test events.
        Scenarios.run(ConfiguredScenario.class, "no-environment.properties").testEvents()
                .assertThatEvents().haveExactly(1, event(test(), finishedWithFailure(
                        message(m -> m.endsWith("You need to configure mandatory parameter environment.type")))));
        Scenarios.run(ConfiguredScenario.class, null).containerEvents()
                .assertThatEvents().haveExactly(1, event(finishedWithFailure(
                        message(m -> m.endsWith("You need to provide a configuration file")))));
    }

    @Test
    void testsAreGatedByEnvironmentDefectAndGlobalKey() {
        // GatedScenario has five cases under an environment that skips both onlyOnTst3 and
        // knownDefectOnDev. neverRuns is skipped too, and storesKey and runsAfterKeyIsSet pass,
        // giving 3 skipped and 2 succeeded.
        EngineExecutionResults results = Scenarios.run(GatedScenario.class, "core.properties", Map.of("core.system.value", "x"));
        results.testEvents().assertStatistics(s -> s.skipped(3).succeeded(2));
        results.testEvents().assertThatEvents()
                .haveExactly(1, event(skippedWithReason(r -> r.contains("marked to only run on TST3"))))
                .haveExactly(1, event(skippedWithReason(r -> r.contains("due to defect 'BUG-1'"))))
                .haveExactly(1, event(skippedWithReason(r -> r.contains("'never.set' is not set"))));

        // with harness.defects.ignore=true in the config, the test with a known defect runs
        EngineExecutionResults ignored = Scenarios.run(GatedScenario.class, "defects-ignored.properties", Map.of("core.system.value", "x"));
        // With defects ignored, knownDefectOnDev moves from skipped to succeeded: 2 skipped, 3
        // succeeded.
        ignored.testEvents().assertStatistics(s -> s.skipped(2).succeeded(3));
        ignored.testEvents().assertThatEvents().haveExactly(1, event(test("knownDefectOnDev"), finishedSuccessfully()));
    }

    @Test
    void scenarioForAnotherBrowserIsDisabled() {
        // The browser restriction is on the class, so no test starts and the skip reason appears
        // on the container event.
        EngineExecutionResults results = Scenarios.run(EdgeOnlyScenario.class, "core.properties", Map.of("core.system.value", "x"));
        results.testEvents().assertStatistics(s -> s.started(0));
        results.containerEvents().assertThatEvents()
                .haveExactly(1, event(skippedWithReason(r -> r.contains("marked to only run on MS_EDGE"))));
    }

    @Test
    void testContextStoresValuesAndManagesEndpoints() {
        HarnessExtensionTest.CLOSED.clear();
        // The first case passes. The second passes its first two asserts and then fails on
        // harness.get("local"), which gives one success and one failure.
        EngineExecutionResults results = Scenarios.run(ContextScenario.class, "core.properties", Map.of("core.system.value", "x"));
        results.testEvents().assertStatistics(s -> s.succeeded(1).failed(1));
        // a value stored by one test is not seen by the next, and a HarnessException reaches JUnit as an AssertionError
        results.testEvents().assertThatEvents().haveExactly(1, event(test("seesGlobalAndClosedEndpoints"),
                finishedWithFailure(instanceOf(AssertionError.class), message(m -> m.contains("key: local is null")))));
        // Three closings in total: "named" closed by hand in the first case, then "default" and
        // the second "named" closed before the second case. The second case opens no endpoint, so
        // nothing is added after that.
        assertEquals(3, HarnessExtensionTest.CLOSED.size());
    }

    @Test
    void failingBeforeAllFailsEachTest() {
        // The @BeforeAll failure is reported on each of the two test cases as a
        // BeforeAllHarnessException that keeps the original message, not once on the container.
        Scenarios.run(FailingBeforeAllScenario.class, "core.properties", Map.of("core.system.value", "x"))
                .testEvents().assertThatEvents().haveExactly(2, event(test(), finishedWithFailure(
                        instanceOf(BeforeAllHarnessException.class), message(m -> m.contains("setup broke")))));
    }
}

/**
 * The three expected values depend on core.properties, the files it chains to, and the property
 * map passed by the test that runs this class.
 */
@TestScenario
class ConfiguredScenario {
    @TestCase
    void readsChainedConfig(ScenarioContext harness) {
        assertEquals("base", harness.getConfig("core.origin"));
        assertEquals("child", harness.getConfig("core.overridden"));
        assertEquals("from-system", harness.getConfig("core.fromSystem"));
    }
}

@TestScenarioWithOrder
class GatedScenario {
    /**
     * Restricted to TST3, so it is skipped under the environment that core.properties selects.
     */
    @TestCase(environments = Environment.TST3)
    void onlyOnTst3() {
    }

    /**
     * Skipped on DEV because of the known defect, unless the config sets harness.defects.ignore.
     */
    @TestCase
    @Defect(value = "BUG-1", environments = Environment.DEV)
    void knownDefectOnDev() {
    }

    @TestCase
    @Order(1)
    void storesKey(ScenarioContext harness) {
        harness.storeGlobal("gate.key", "set");
    }

    @TestCase
    @Order(2)
    @EnableIfSet(globalKey = "gate.key")
    void runsAfterKeyIsSet() {
    }

    /**
     * Nothing ever stores never.set, so this case is always skipped.
     */
    @TestCase
    @EnableIfSet(globalKey = "never.set")
    void neverRuns() {
    }
}

@NonConcurrentTestScenario(browsers = Browser.MS_EDGE)
class EdgeOnlyScenario {
    @TestCase
    void never() {
    }
}

/**
 * The first case fills the stores and endpoints; the second checks what survives into the next
 * test.
 */
@TestScenarioWithOrder
class ContextScenario {
    @TestCase
    @Order(1)
    void storesAndReuses(ScenarioContext harness) {
        harness.store("local", 42);
        assertEquals(42, (int) harness.get("local"));
        // A missing key throws HarnessException instead of returning null.
        assertThrows(HarnessException.class, () -> harness.get("missing"));
        harness.storeGlobal("shared", "value");

        HarnessExtensionTest.CountingEndpoint first = harness.getEndpoint(HarnessExtensionTest.CountingEndpoint.class);
        // Asking again for the same class without a name returns the cached instance.
        assertSame(first, harness.getEndpoint(HarnessExtensionTest.CountingEndpoint.class));
        // A named request gives a separate instance from the unnamed one.
        HarnessExtensionTest.CountingEndpoint named = harness.getEndpoint(HarnessExtensionTest.CountingEndpoint.class, "named");
        assertNotSame(first, named);
        harness.closeEndpoint(named);
        assertEquals(List.of("named"), HarnessExtensionTest.CLOSED);
        // Closing an endpoint drops it from the cache, so the next request for the same name
        // builds a new instance.
        assertNotSame(named, harness.getEndpoint(HarnessExtensionTest.CountingEndpoint.class, "named"));
    }

    @TestCase
    @Order(2)
    void seesGlobalAndClosedEndpoints(ScenarioContext harness) {
        assertEquals("value", harness.getGlobal("shared"));
        // The harness closed the endpoints still open at the end of the first case, default first
        // and then the second named one.
        assertEquals(List.of("named", "default", "named"), HarnessExtensionTest.CLOSED);
        // "local" was stored in the first case only, so this throws, and this line is the failure
        // HarnessExtensionTest looks for.
        harness.get("local");
    }
}

@TestScenario
class FailingBeforeAllScenario {
    @BeforeAll
    void setUp() {
        throw new IllegalStateException("setup broke");
    }

    @TestCase
    void first() {
    }

    @TestCase
    void second() {
    }
}
