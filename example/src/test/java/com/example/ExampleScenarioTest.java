/*
 * Shows two scenario cases that take the context as a parameter: one copies a config value into
 * the store and reads it back, and the other is limited to LIVE.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.obmerel.test.harness.annotations.Environment;
import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;

@TestScenario
class ExampleScenarioTest {

    @TestCase
    void readsConfigAndStoresValues(ExampleContext harness) {
        harness.store("greeting", harness.getConfig("example.greeting"));
        assertEquals("Hello from the harness", harness.get("greeting"));
        assertEquals(Environment.DEV, Environment.fromString(harness.getConfig("environment.type")));
    }

    /**
     * Limited to LIVE, while the config used here is DEV, as checked above; if the case does run,
     * the throw fails it.
     */
    @TestCase(environments = Environment.LIVE)
    void onlyOnLive() {
        throw new AssertionError("skipped on DEV");
    }
}
