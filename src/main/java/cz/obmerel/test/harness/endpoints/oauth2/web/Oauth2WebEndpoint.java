/*
 * Configures a web endpoint from the endpoints.oauth2.web.url configuration key and gives the
 * superclass By::xpath, which turns locator strings into XPath locators.
 */
package cz.obmerel.test.harness.endpoints.oauth2.web;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class Oauth2WebEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.oauth2.web.url";

    public Oauth2WebEndpoint(StoreAccessor storeAccessor) {
        super(Oauth2WebEndpoint.ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }


}
