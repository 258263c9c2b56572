/*
 * Clicks elements located by a Clickable's path and a Lookup, either through native WebDriver
 * input or through injected JavaScript. click first waits for the element through the connector's
 * waits and then waits up to 5 s more until it is clickable. doubleClick uses Actions. jsClick and
 * jsDoubleClick run their scripts only when the driver implements JavascriptExecutor, and
 * otherwise do nothing without any error.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Clickable;
import cz.obmerel.test.harness.support.web.Lookup;

import java.time.Duration;
import java.util.Optional;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Clicks {

    private final SeleniumWebConnector connector;

    /**
     * Seconds that both isClickable overloads wait for an element to become visible and enabled.
     */
    private static final int CLICKABLE_TIMEOUT = 5;
    /**
     * Builds a bubbling, cancelable dblclick MouseEvent and dispatches it on the element passed in
     * as arguments[0].
     */
    private static final String DOUBLE_CLICK_JS = "var evt = document.createEvent('MouseEvents');" +
            "evt.initMouseEvent('dblclick',true, true, window, 10, 0, 0, 0, 0, false, false, false, false, 0,null);" +
            "arguments[0].dispatchEvent(evt);";

    /**
     * setTimeout with delay 0 runs elem.click() after the script has finished, so executeScript
     * returns without waiting for the page's click handlers.
     */
    private static final String JS_CLICK_SCRIPT = "console.debug('jsClick start'); " +
            "setTimeout(function(elem){ elem.click();}, 0, arguments[0]); console.debug('jsClick end');";

    public Clicks(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public void click(Clickable clickable, Lookup lookup) {
        WebElement element = connector.waits().waitForLazyElement(clickable.getPath(), lookup);
        //sometimes element exists but is not clickable
        isClickable(element).click();

    }

    /**
     * Returns the same element once it is visible and enabled. Throws TimeoutException if that
     * does not happen within CLICKABLE_TIMEOUT seconds.
     */
    protected WebElement isClickable(WebElement webElement) {
        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(CLICKABLE_TIMEOUT));
        return wait.until(ExpectedConditions.elementToBeClickable(webElement));
    }

    /**
     * The element is located again from the resolved locator on each poll, so this overload also
     * covers elements that do not exist yet when the wait starts.
     */
    protected WebElement isClickable(Clickable clickable, Lookup lookup) {
        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(CLICKABLE_TIMEOUT));
        return wait.until(ExpectedConditions.elementToBeClickable(connector.resolveLookup(lookup).apply(clickable.getPath())));
    }

    public void doubleClick(Clickable clickable, Lookup lookup) {
        Actions actions = new Actions(connector.getDriver());
        WebElement element = connector.waits().waitForLazyElement(clickable.getPath(), lookup);
        actions.doubleClick(element).perform();

    }

    public void jsDoubleClick(Clickable clickable, Lookup lookup) {
        // If the driver is not a JavascriptExecutor, ifPresent skips the lambda, so neither the
        // element wait nor the script runs.
        Optional.of(connector.getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .ifPresent(e -> e.executeScript(DOUBLE_CLICK_JS, connector.waits().waitForLazyElement(clickable.getPath(), lookup)));
    }

    public void jsClick(Clickable clickable, Lookup lookup) {
        Optional.of(connector.getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .ifPresent(e -> e.executeScript(JS_CLICK_SCRIPT, connector.waits().waitForLazyElement(clickable.getPath(), lookup)));
    }
}
