/*
 * Waits for, reads and answers browser JavaScript alerts through the connector's current driver.
 * Each public method first polls every 300 ms for up to the given number of seconds until an alert
 * appears. Accepting or dismissing then switches to the alert, applies the action and polls again
 * until no alert is present, so the call returns only after the alert has gone. isAlertPresent
 * turns the wait's timeout into false instead of throwing.
 */
package cz.obmerel.test.harness.connectors.web;

import java.time.Duration;
import java.util.function.Consumer;

import org.openqa.selenium.Alert;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

public class Alerts {

    private final SeleniumWebConnector connector;

    public Alerts(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public void dismissAlert(int timeout) {
        handleAlert(timeout, Alert::dismiss);
    }

    public void acceptAlert(int timeout) {
        handleAlert(timeout, Alert::accept);
    }

    /**
     * Only TimeoutException becomes false; any other exception from the driver propagates to the
     * caller.
     */
    public boolean isAlertPresent(int timeout) {
        try {
            waitForAlert(timeout);
            return true;
        } catch (TimeoutException e) {
            return false;
        }
    }

    /**
     * The second wait uses the same timeout. For example, with timeout 5 a call can take up to
     * about 5 s waiting for the alert and another 5 s waiting for it to close, then it throws
     * TimeoutException with the "still present" message.
     */
    private void handleAlert(int timeout, Consumer<Alert> action) {
        waitForAlert(timeout);
        action.accept(connector.getDriver().switchTo().alert());
        new FluentWait<>(connector.getDriver())
                .withTimeout(Duration.ofSeconds(timeout))
                .pollingEvery(Duration.ofMillis(300))
                .withMessage("Alert is still present after " + timeout + " seconds timeout.")
                .until(ExpectedConditions.not(ExpectedConditions.alertIsPresent()));
    }

    public String getAlertText(int timeout) {
        waitForAlert(timeout);
        return connector.getDriver().switchTo().alert().getText();
    }

    /**
     * alertIsPresent yields null while no alert exists, which keeps FluentWait polling. Once the
     * timeout passes it throws TimeoutException carrying the "not present" message.
     */
    private void waitForAlert(int timeout) {
        new FluentWait<>(connector.getDriver())
                .withTimeout(Duration.ofSeconds(timeout))
                .pollingEvery(Duration.ofMillis(300))
                .withMessage("Alert is not present after " + timeout + " seconds timeout.")
                .until(driver -> ExpectedConditions.alertIsPresent().apply(connector.getDriver()));
    }
}
