/*
 * Web endpoint configured with the key endpoints.moneta-portal.url and with By::xpath to turn
 * locator strings into XPath locators.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.context.StoreAccessor;

import org.openqa.selenium.By;

public class MonetaPortalEndpoint extends WebEndpoint{

    public MonetaPortalEndpoint(StoreAccessor storeAccessor) {
        super("endpoints.moneta-portal.url", By::xpath, storeAccessor);
    }

}
