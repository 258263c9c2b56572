/*
 * A web endpoint tied to the endpoints.sales-force.url setting, with locator strings resolved as
 * XPath through By::xpath.
 */
package cz.obmerel.test.harness.endpoints.sales_force;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class SalesForceEndpoint extends WebEndpoint {


    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.sales-force.url";

    public SalesForceEndpoint(StoreAccessor storeAccessor) {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }
}
