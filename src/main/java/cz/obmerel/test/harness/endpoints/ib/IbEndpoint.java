/*
 * Web endpoint whose URL comes from the config key "endpoints.ib.url", with By::xpath handed to
 * WebEndpoint as its locator factory.
 */
package cz.obmerel.test.harness.endpoints.ib;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class IbEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.ib.url";

    public IbEndpoint(StoreAccessor storeAccessor) {
        super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
    }

}
