/*
 * Configures WebEndpoint with the endpoints.broadcom.url config key and By::xpath, the Selenium
 * factory that turns a string into an XPath locator.
 */
package cz.obmerel.test.harness.endpoints.broadcom;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class BroadcomEndpoint extends WebEndpoint {
    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.broadcom.url";

    public BroadcomEndpoint(StoreAccessor storeAccessor) {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }

}
