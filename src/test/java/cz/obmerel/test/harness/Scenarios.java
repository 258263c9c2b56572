package cz.obmerel.test.harness;

import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.util.Map;

import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;

/**
 * Runs scenario classes on the JUnit platform as a user's build does, with the config file and
 * system properties given.
 */
public final class Scenarios {

    private Scenarios() {
    }

    public static EngineExecutionResults run(Class<?> scenario, String config, Map<String, String> properties) {
        properties.forEach(System::setProperty);
        if (config == null) {
            System.clearProperty("config");
        } else {
            System.setProperty("config", config);
        }
        try {
            return EngineTestKit.engine("junit-jupiter").selectors(selectClass(scenario)).execute();
        } finally {
            properties.keySet().forEach(System::clearProperty);
            System.clearProperty("config");
        }
    }

    public static EngineExecutionResults run(Class<?> scenario, String config) {
        return run(scenario, config, Map.of());
    }
}
