package cz.obmerel.test.harness.endpoints.testautomationpage;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;

import org.openqa.selenium.By;

/**
 * Endpoint for local test automation HTML page for test-harness development
 */
public class TestAutomationPageEndpoint extends WebEndpoint {

  private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.web.testautomationpage.url";

  /**
   * Constructor of the endpoint.
   *
   * @param storeAccessor storage for communication between steps
   */
  public TestAutomationPageEndpoint(StoreAccessor storeAccessor) {
    // Element locators for this page are resolved as XPath expressions, unlike the id-based lookup
    // used by the UFO endpoint.
    super(ENDPOINT_URL_IDENTIFIER, By::xpath, storeAccessor);
  }

}
