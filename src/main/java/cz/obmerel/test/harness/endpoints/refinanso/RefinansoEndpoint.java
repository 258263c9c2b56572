/*
 * A web endpoint configured from the endpoints.refinanso.url key, where every locator string
 * passed to it is treated as an XPath expression through By::xpath.
 */
package cz.obmerel.test.harness.endpoints.refinanso;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class RefinansoEndpoint extends WebEndpoint
{
    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.refinanso.url";

    public RefinansoEndpoint(StoreAccessor storeAccessor)
    {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }
}
