/*
 * A web endpoint whose base URL is read from the endpoints.payment-engine.url setting and whose
 * locator strings are turned into XPath selectors by By::xpath.
 */
package cz.obmerel.test.harness.endpoints.payment_engine;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class PaymentEngineEndpoint extends WebEndpoint
{
    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.payment-engine.url";

    public PaymentEngineEndpoint(StoreAccessor storeAccessor)
    {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }
}
