/*
 * Builds Selenium waits on the driver owned by the connector, turning each path and Lookup into a
 * By through connector.resolveLookup and each Until into an ExpectedCondition. Each public method
 * polls until its condition holds or its timeout ends. The lazy-element helpers first wait up to
 * five seconds for at least one match and then look the elements up again. The refresh waits run a
 * refresh action on each poll while the element is still absent, or still present. The
 * error-element waits end as soon as either the wanted element or a failure element shows, and
 * then fail if the failure element is there.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.Until;
import cz.obmerel.test.harness.utils.expectedconditions.BooleanExpectedConditions;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.ArrayUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Waits {

    private final SeleniumWebConnector connector;

    /**
     * Seconds that doWaitForLazyElement keeps polling, every 500 ms, before it gives up.
     */
    private static final int LAZY_ELEMENT_RENDER_TIMEOUT = 5;


    public Waits(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    /**
     * One WebDriverWait is reused, but each until call measures its own timeout, so every path
     * gets the full timeoutSeconds; with three paths the call can take up to three times that.
     * With no paths it returns at once.
     */
    public void waitForElements(int timeoutSeconds, Lookup lookup, Until until, String... elementsToCheck) {

        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(timeoutSeconds));

        // Ignoring the WebDriverException base type also ignores NoSuchElementException and other
        // driver errors during polling, so only the timeout ends the wait.
        wait.ignoring(WebDriverException.class);

        Arrays.stream(elementsToCheck)
                .forEach(pathToElement -> wait.until(resolveUntil(until).apply(byLocator(lookup, pathToElement))));

    }

    public void waitForAtLeastOneElement(int timeoutSeconds, Lookup lookup, String... elementsToCheck) {
        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(timeoutSeconds));
        // The conditions are combined with ExpectedConditions.or, so the wait passes as soon as
        // any one path is visible.
        ExpectedCondition[] expectedConditions = Arrays.stream(elementsToCheck)
                                                       .map(path -> visibilityOfElementLocated(lookup, path))
                .toArray(ExpectedCondition[]::new);
        wait.until(ExpectedConditions.or(expectedConditions));
    }

    WebElement waitForLazyElement(String path, Lookup lookup) {
        doWaitForLazyElement(path, lookup);
        // The element is looked up again after the wait, so findElement returns the first current
        // match.
        return connector.getDriver().findElement(byLocator(lookup, path));
    }

    List<WebElement> waitForLazyElements(String path, Lookup lookup) {
        doWaitForLazyElement(path, lookup);
        // Returns every current match; the wait only guarantees that at least one existed when it
        // finished.
        return connector.getDriver().findElements(byLocator(lookup, path));
    }

    private void doWaitForLazyElement(String path, Lookup lookup) {
        // Polls every 500 ms for up to LAZY_ELEMENT_RENDER_TIMEOUT seconds until findElements is
        // non-empty. On timeout, FluentWait throws a TimeoutException that carries this message
        // with the path appended.
        new FluentWait<WebDriver>(connector.getDriver())
                .withTimeout(Duration.ofSeconds(LAZY_ELEMENT_RENDER_TIMEOUT))
                .pollingEvery(Duration.ofMillis(500))
                .ignoring(NoSuchElementException.class)
                .ignoring(StaleElementReferenceException.class)
                .withMessage("Element/s not found within " + LAZY_ELEMENT_RENDER_TIMEOUT + " seconds timeout. If this " +
                        "error occurs, you might want to consider using explicit @Wait annotation. " + path)
                .until((WebDriver driver ) -> !driver.findElements(byLocator(lookup, path)).isEmpty());
    }


    public void waitForElementAndRefresh(String waitElementPath, String refreshElementPath, Lookup waitElementLookup, Lookup refreshElementLookup,
                                         int timeoutSeconds, int pollingEverySeconds) {
        // The refresh action clicks the refresh element through connector.clicks(), and the call
        // always waits for the element to appear.
        Runnable refreshFunction = () -> connector.clicks().click(() -> refreshElementPath, refreshElementLookup);
        waitForElementAndRefresh(waitElementPath, waitElementLookup, refreshFunction, timeoutSeconds, pollingEverySeconds, true);
    }

    public void waitForElementAndRefresh(String waitElementPath, Lookup waitElementLookup, Runnable refreshFunction,
                                            int timeoutSeconds, int pollingEverySeconds, boolean shouldBeWaitElementVisible) {

        // A TimeoutException thrown inside a poll, such as one from the refresh action, counts as
        // a failed poll rather than ending the wait. With timeout 60 and polling 10 there are
        // about six polls, and so up to about six refreshes.
        FluentWait<WebDriver> wait = new FluentWait<WebDriver>(connector.getDriver())
                .withTimeout(Duration.ofSeconds(timeoutSeconds))
                .pollingEvery(Duration.ofSeconds(pollingEverySeconds))
                .ignoring(NoSuchElementException.class)
                .ignoring(StaleElementReferenceException.class)
                .ignoring(TimeoutException.class)
                .withMessage("Element/s not present within "
                        + timeoutSeconds + " seconds timeout. "
                        + "Wait and refreshed every: " + pollingEverySeconds + " seconds.\n "
                        + "For element: " + waitElementPath);

        // FluentWait treats a non-null, non-false result as success, so a found WebElement ends
        // the wait in the appear case and true ends it in the disappear case.
        wait.until( (WebDriver driver) -> {

            if (shouldBeWaitElementVisible) {
                return checkIfElementPresentAndRefresh(waitElementPath, waitElementLookup, refreshFunction, driver);
            } else {
                return checkIfElementDisappearAndRefresh(waitElementPath, waitElementLookup, refreshFunction, driver);
            }
        });
    }

    private WebElement checkIfElementPresentAndRefresh(String waitElementPath, Lookup waitElementLookup,
                                                       Runnable refreshFunction, WebDriver driver) {
        // Refreshes at most once per poll, and only when nothing matches.
        Optional.of(driver.findElements(byLocator(waitElementLookup, waitElementPath)))
                .filter(Collection::isEmpty)
                .ifPresent(col -> refreshFunction.run());

        // After a refresh the element is looked up in the same poll. If it is still missing,
        // findElement throws NoSuchElementException, which the wait ignores before polling again.
        return driver.findElement(byLocator(waitElementLookup, waitElementPath));
    }

    private boolean checkIfElementDisappearAndRefresh(String waitElementPath, Lookup waitElementLookup,
                                                      Runnable refreshFunction, WebDriver driver) {
        // The mirror case: the refresh runs only while at least one match remains.
        Optional.of(driver.findElements(byLocator(waitElementLookup, waitElementPath)))
                .filter(col -> !col.isEmpty())
                .ifPresent(col -> refreshFunction.run());

        // Counts again after the possible refresh; the poll succeeds only when no element matches.
        return driver.findElements(byLocator(waitElementLookup, waitElementPath)).size() == 0;
    }

    public void waitOrFailOnErrorElement(int timeoutSeconds, String pathForWaiting, String pathToFail, Lookup lookup) {
        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(timeoutSeconds));

        // The wait ends when either element becomes visible, checking every 3 seconds.
        wait.withTimeout(Duration.ofSeconds(timeoutSeconds))
            .pollingEvery(Duration.ofSeconds(3))
            .withMessage("Element " +
                    pathForWaiting + " or " +
                    pathToFail + " isn't present after " +
                    timeoutSeconds +
                    " seconds")
            .until(ExpectedConditions.or(visibilityOfElementLocated(lookup, pathForWaiting), visibilityOfElementLocated(lookup, pathToFail)));

        // Runs only after one of the two appeared. If the failure element is present it throws,
        // even when the wanted element also showed.
        if (connector.elementsChecks().isElementPresent(pathToFail, lookup)) {
            throw new HarnessException(pathToFail + " is present instead of " + pathForWaiting);
        }
    }

    public void waitOrFailOnErrorXpath(int timeoutSeconds, Lookup lookup, Until until, String xpathToFail, String... elementsToCheck) {


        // Builds one condition per path from the chosen Until.
        ExpectedCondition<WebElement>[] conditionsToCheck = Arrays.stream(elementsToCheck)
                                           .map(pathToElement -> resolveUntil(until).apply(byLocator(lookup, pathToElement)))
                                           .toArray(ExpectedCondition[]::new);

        // The failure path is always resolved as XPath, whatever lookup the other paths use.
        ExpectedCondition<Boolean>[] failElementNotDisplayed = new ExpectedCondition[]{BooleanExpectedConditions.failElementNotDisplayed(byLocator(Lookup.XPATH, xpathToFail))};

        // The failure condition goes first in the combined array, followed by each per-path
        // condition in the order given.
        ExpectedCondition<?>[] conditionsToEvaluate = (ExpectedCondition[]) ArrayUtils.addAll(failElementNotDisplayed, conditionsToCheck);

        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(timeoutSeconds));

        // ExpectedConditions.and passes only on a poll where every condition holds; otherwise
        // polling repeats every 500 ms until the timeout.
        wait.withTimeout(Duration.ofSeconds(timeoutSeconds))
            .pollingEvery(Duration.ofMillis(500))
            .withMessage(getErrorElementsMessage(timeoutSeconds, elementsToCheck))
            .until(ExpectedConditions.and(conditionsToEvaluate));

    }

    private String getErrorElementsMessage(int timeoutSeconds, String... elements) {
        // Paths are joined with a bare comma, so "a" and "b" give "a,b".
        String elementsInString = String.join(",", elements);
        return  "Some of listed elements isn't present after " +
                timeoutSeconds +
                " seconds. Elements: " + elementsInString;
    }


    /**
     * Every locator in this class comes from here, so the connector's lookup mapping decides how a
     * path is read.
     */
    public By byLocator(Lookup lookup, String path) {
        return connector.resolveLookup(lookup).apply(path);
    }

    private ExpectedCondition<WebElement> visibilityOfElementLocated(Lookup lookup, String path) {
        return ExpectedConditions.visibilityOfElementLocated(byLocator(lookup, path));
    }

    /**
     * An Until not listed falls back to presence in the DOM. A null Until makes the switch throw
     * NullPointerException.
     */
    private Function<By, ExpectedCondition<?>> resolveUntil(Until until) {
        switch (until) {
            case VISIBLE:
                return ExpectedConditions::visibilityOfElementLocated;
            case PRESENT_IN_DOM:
                return ExpectedConditions::presenceOfElementLocated;
            case GONE:
                return ExpectedConditions::invisibilityOfElementLocated;
            case CLICKABLE:
                return ExpectedConditions::elementToBeClickable;
            default:
                return ExpectedConditions::presenceOfElementLocated;
        }
    }
}
