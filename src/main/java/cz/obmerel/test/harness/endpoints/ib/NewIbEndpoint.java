/*
 * Web endpoint whose URL comes from the config key "endpoints.new.ib.url", with By::xpath handed
 * to WebEndpoint as its locator factory.
 */
package cz.obmerel.test.harness.endpoints.ib;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

public class NewIbEndpoint extends WebEndpoint {

    private static final String ENDPOINT_URL_IDENTIFIER_NEW_IB = "endpoints.new.ib.url";

    public NewIbEndpoint(StoreAccessor store) {
        super(ENDPOINT_URL_IDENTIFIER_NEW_IB, By::xpath, store);
    }

}
