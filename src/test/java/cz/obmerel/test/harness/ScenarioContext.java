/*
 * Gives the harness a test context that forwards the five stores to BaseStoreAccessor and adds two
 * name generators.
 */
package cz.obmerel.test.harness;

import cz.obmerel.test.harness.annotations.TestContext;
import cz.obmerel.test.harness.context.BaseStoreAccessor;
import cz.obmerel.test.harness.support.data.GeneratorType;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The test context a user writes: the five-store constructor the extension calls.
 */
@TestContext
public class ScenarioContext extends BaseStoreAccessor {

    public ScenarioContext(ExtensionContext.Store rootStore, ExtensionContext.Store globalStore,
                           ExtensionContext.Store endpointStore, ExtensionContext.Store configStore,
                           ExtensionContext.Store generatorsStore) {
        super(rootStore, globalStore, endpointStore, configStore, generatorsStore);
        // With at least one parameter, the first name is "Jana " plus that parameter; with null or
        // no parameters it is "Jana".
        addGenerator(GeneratorType.FIRST_NAME, (harness, params) -> params != null && params.length > 0 ? "Jana " + params[0] : "Jana");
        // Needs a non-empty core.origin: its first character goes in the middle, so an origin
        // starting with "x" gives "Novxkova".
        addGenerator(GeneratorType.LAST_NAME, (harness, params) -> "Nov" + harness.getConfig("core.origin").charAt(0) + "kova");
    }
}
