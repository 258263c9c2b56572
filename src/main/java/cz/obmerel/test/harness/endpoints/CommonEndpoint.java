/*
 * Endpoint that resolves the test environment once, when it is built. The environment.type system
 * property wins; otherwise the config store value is used, and Environment.fromString converts the
 * result.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.annotations.Environment;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;

public class CommonEndpoint implements Endpoint {

    private Environment environment;

    public CommonEndpoint(StoreAccessor storeAccessor) {
        environment = getEnvironmentByConfigName(storeAccessor);
    }

    private Environment getEnvironmentByConfigName(StoreAccessor storeAccessor) {
        String environmentConfigName = System.getProperty(HarnessConfigConstants.ENVIRONMENT_TYPE);
        if (environmentConfigName == null) {
            environmentConfigName = storeAccessor.getConfig(HarnessConfigConstants.ENVIRONMENT_TYPE);
        }
        // If neither source is set, fromString receives null.
        return Environment.fromString(environmentConfigName);
    }

    public Environment getEnvironment() {
        return environment;
    }
}
