/*
 * Configures a web endpoint from the endpoints.moneta-api-portal.url configuration key and gives
 * the superclass By::id, which turns locator strings into Selenium id locators.
 */
package cz.obmerel.test.harness.endpoints.monetaapiportal;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class MonetaApiPortalEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.moneta-api-portal.url";

    public MonetaApiPortalEndpoint(StoreAccessor storeAccessor) {
        super(ENDPOINT_URL_IDENTIFIER, By::id, storeAccessor);
    }


}
