/*
 * Gives the example test cases a context object: the @TestContext class passes its five JUnit
 * stores to BaseStoreAccessor, whose inherited methods the tests call for config and stored
 * values.
 */
package com.example;

import cz.obmerel.test.harness.annotations.TestContext;
import cz.obmerel.test.harness.context.BaseStoreAccessor;

import org.junit.jupiter.api.extension.ExtensionContext;

@TestContext
public class ExampleContext extends BaseStoreAccessor {

    public ExampleContext(ExtensionContext.Store rootStore, ExtensionContext.Store globalStore,
                          ExtensionContext.Store endpointStore, ExtensionContext.Store configStore,
                          ExtensionContext.Store generatorsStore) {
        super(rootStore, globalStore, endpointStore, configStore, generatorsStore);
    }
}
