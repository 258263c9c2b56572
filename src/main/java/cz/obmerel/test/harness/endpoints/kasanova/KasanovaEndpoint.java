/*
 * Configures a web endpoint from the endpoints.kasanova.url configuration key and gives the
 * superclass By::id, which turns locator strings into Selenium id locators.
 */
package cz.obmerel.test.harness.endpoints.kasanova;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class KasanovaEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.kasanova.url";

    public KasanovaEndpoint(StoreAccessor storeAccessor) {
        super(ENDPOINT_URL_IDENTIFIER, By::id, storeAccessor);
    }


}
