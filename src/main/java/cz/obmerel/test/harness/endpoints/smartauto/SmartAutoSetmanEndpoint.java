/*
 * A web endpoint whose address comes from endpoints.smart-auto-setman.url and whose element
 * locators are built as XPath selectors by By::xpath.
 */
package cz.obmerel.test.harness.endpoints.smartauto;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class SmartAutoSetmanEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.smart-auto-setman.url";

    public SmartAutoSetmanEndpoint(StoreAccessor storeAccessor)
    {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);

    }
}
