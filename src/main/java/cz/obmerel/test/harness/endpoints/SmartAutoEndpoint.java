/*
 * Web endpoint configured with the key endpoints.smart-auto.url and with By::xpath to turn locator
 * strings into XPath locators.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.context.StoreAccessor;

import org.openqa.selenium.By;

public class SmartAutoEndpoint extends WebEndpoint {

    public SmartAutoEndpoint(StoreAccessor storeAccessor) {
        super("endpoints.smart-auto.url", By::xpath, storeAccessor);
    }
}
