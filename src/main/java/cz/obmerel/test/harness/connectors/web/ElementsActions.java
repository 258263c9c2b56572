/*
 * Mouse and element helpers that act on paths resolved through a Lookup via the connector. Most
 * methods first wait for the element through the connector's waits. dragAndDropElement waits only
 * for the source and looks up the target directly, while scrollIntoView and findElements use plain
 * driver lookups with no wait. Hover-and-click dispatches a synthetic mouseover through JavaScript
 * and then hands the click to the connector's Clicks, which waits again for the click target.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.Until;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class ElementsActions {

    /**
     * Seconds used by the isElementVisible overload that takes no timeout.
     */
    private static final int DEFAULT_TIMEOUT_FOR_WAIT = 30;
    private static final Logger logger = LogManager.getLogger(ElementsActions.class);

    private final SeleniumWebConnector connector;
    /**
     * Builds a bubbling, non-cancelable mouseover MouseEvent and dispatches it on arguments[0],
     * which triggers hover handlers without moving the real pointer.
     */
    private final String JS = "var evObj = document.createEvent('MouseEvents');"
            + "evObj.initMouseEvent(\"mouseover\",true, false, window, 0, 0, 0, 0, 0, false, false, false, false, 0, null);"
            + "arguments[0].dispatchEvent(evObj);";

    public ElementsActions(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public void moveToElement(String path, Lookup lookup) {
        Actions actions = new Actions(connector.getDriver());
        actions.moveToElement(waitForLazyElement(path, lookup))
                .build()
                .perform();

    }

    public void moveToElementAndClick(String hoverElementPath, String clickElementPath, Lookup lookup) {
        // When the driver cannot run JavaScript, both the hover and the click are skipped without
        // any error.
        Optional.of(connector.getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .ifPresent(e -> {
                    e.executeScript(JS, waitForLazyElement(hoverElementPath, lookup));
                    // The lambda serves as the Clickable, and its single method supplies
                    // clickElementPath as the path.
                    connector.clicks().click(() -> clickElementPath, lookup);
                });

    }

    public String getText(String path, Lookup lookup) {
        return waitForLazyElement(path, lookup).getText();
    }

    public boolean isElementVisible(String path, Lookup lookup) {
        return isElementVisible(DEFAULT_TIMEOUT_FOR_WAIT, path, lookup);
    }

    /**
     * Waits through waitForElements with Until.VISIBLE. Only a TimeoutException is turned into
     * false with a warning, and other failures propagate.
     */
    public boolean isElementVisible(int timeout, String path, Lookup lookup) {
        try {
            waitForElement(timeout, path, lookup, Until.VISIBLE);
            return true;
        } catch (TimeoutException e) {
            logger.warn("Element {} is not visible after {}s.", () -> path, () -> timeout);
            return false;
        }
    }

    public void dragAndDropElement(String source, String target, Lookup lookup) {
        Actions actions = new Actions(connector.getDriver());
        // The target is looked up at once without waiting, so a target that is not present yet
        // throws NoSuchElementException.
        actions.dragAndDrop(waitForLazyElement(source, lookup), findElement(target, lookup))
                .build()
                .perform();
    }

    public void dragAndDropBy(String source, int xOffset, int yOffset, Lookup lookup) {
        Actions actions = new Actions(connector.getDriver());
        actions.dragAndDropBy(waitForLazyElement(source, lookup), xOffset, yOffset)
                .build()
                .perform();
    }

    private WebElement waitForLazyElement(String path, Lookup lookup) {
        return connector.waits().waitForLazyElement(path, lookup);
    }

    private WebElement findElement(String path, Lookup lookup) {
        return connector.getDriver().findElement(connector.resolveLookup(lookup).apply(path));
    }

    private void waitForElement(int timeout, String path, Lookup lookup, Until until) {
        connector.waits().waitForElements(timeout, lookup, until, path);
    }

    public void scrollIntoView(String path, Lookup lookup) {
        // Looks up the element without waiting and scrolls it to the top of the view through the
        // connector's Scrolling.
        WebElement element = connector.getDriver().findElement(connector.resolveLookup(lookup).apply(path));
        connector.scrolling().scrollIntoView(element);
    }

    /**
     * Returns an empty list at once when nothing matches, with no wait.
     */
    public List<WebElement> findElements(String path, Lookup lookup) {
        return connector.getDriver().findElements(connector.resolveLookup(lookup).apply(path));
    }
}
