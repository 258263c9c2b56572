/*
 * Drives the UFO web UI through the inherited web endpoint, defaulting to Microsoft Edge and
 * id-based locators. Both constructors set the driver's implicit wait to zero, so element lookups
 * do not wait on their own and timing comes from the explicit waits. waitForElementsToLoad adds an
 * error-page check to the base wait. When one of the known error elements appears, it reads the
 * error detail and the session id from that page and rethrows with both in the message.
 */
package cz.obmerel.test.harness.endpoints.ufo;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.data.Browser;
import cz.obmerel.test.harness.endpoints.WebEndpoint;
import cz.obmerel.test.harness.exception.FailElementDisplayedException;
import cz.obmerel.test.harness.support.util.Level;
import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.Until;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.By;

/**
 * Endpoint for UFO UI
 */
public class UfoEndpoint extends WebEndpoint {

  private static final String ENDPOINT_URL_IDENTIFIER = "endpoints.ufo.banka.url";
  private static final Browser DEFAULT_BROWSER = Browser.MS_EDGE;
  private static final String XPATH_TO_FAIL =
            "//*[@id='ERR405_S001']"
          + " | //*[@id='ERR405_S002']"
          + " | //*[@id='ERR405_S003']"
          + " | //*[@id='ERR005_S001']"
          + " | //*[@id='ERR005_S002']"
          + " | //*[@id='ERR005_S003']"
          + " | //*[@id='ERR004_S001']";
  private static final String ERROR_DETAIL_XPATH = "//textarea[contains(@title, 'Detail chyby')]";
  private static final String SESSION_ID_XPATH = "//input[@name = 'sessionId']";

  private static final Logger logger = LogManager.getLogger(UfoEndpoint.class);

  /**
   * Constructor of the endpoint.
   *
   * @param storeAccessor storage for communication between steps
   */
  public UfoEndpoint(StoreAccessor storeAccessor) {
    super(ENDPOINT_URL_IDENTIFIER, By::id, storeAccessor, DEFAULT_BROWSER);
    setImplicitlyWait();
  }

  /**
   * Constructor of the endpoint for handling token.
   *
   * @param storeAccessor storage for communication between steps
   */
  public UfoEndpoint(StoreAccessor storeAccessor, String token) {
    super(ENDPOINT_URL_IDENTIFIER, By::id, storeAccessor, DEFAULT_BROWSER);
    storeAccessor.log(Level.INFO, "UfoEndpoint with token {}", token);
    setImplicitlyWait();
  }

  private void setImplicitlyWait() {
    // With a zero implicit wait, findElement reports a missing element at once instead of polling,
    // so the timeout passed to waitForElementsToLoad alone sets how long a wait lasts.
    connector.get().getDriver().manage().timeouts().implicitlyWait(0, TimeUnit.MILLISECONDS);
  }

  /**
   * Overriding original method to check for errors in UFO
   */
  @Override
  public void waitForElementsToLoad(int timeoutSeconds, Lookup lookup, Until until, String... elementsToCheck) {
    try {
      super.waitOrFailOnErrorXpath(timeoutSeconds, lookup, until, XPATH_TO_FAIL, elementsToCheck);
    } catch (FailElementDisplayedException failElementException) {
      // This runs while the error page is still shown. Both values come from the value attribute
      // of the detail text area and the sessionId input, located by XPath rather than by the
      // endpoint's id default.
      String errorDetail = getAttribute(ERROR_DETAIL_XPATH, Lookup.XPATH, "value");
      String ufoSessionId = getAttribute(SESSION_ID_XPATH, Lookup.XPATH, "value");
      String exceptionText = String.format("Error page displayed (UFO Session ID: %s) with following detail: %s", ufoSessionId, errorDetail);
      logger.error(exceptionText);

      // Keeps the caught exception as the cause, so the original failure stays in the stack trace
      // beside the enriched message.
      throw new FailElementDisplayedException(exceptionText, failElementException);
    }
  }
}
