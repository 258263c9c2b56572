/*
 * Controls browser windows on the connector's driver: it switches focus to another handle after
 * waiting for a window count, switches by title, resizes and checks the result, and closes the
 * focused window.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.exception.HarnessException;

import java.time.Duration;
import java.util.Optional;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Windows {

    private final SeleniumWebConnector connector;

    public Windows(SeleniumWebConnector connector) {
        this.connector = connector;
    }
    /**
     * Switch focus to the non-current window. Assumes that there are only two windows.
     *
     */
    public void switchToOtherWindow(int timeout, int expectedNumberOfWindows) {
        // Waits until exactly expectedNumberOfWindows handles exist. It then switches to the first
        // handle that differs from the current one. If the current window is gone, every handle
        // qualifies. With more than two windows, the choice is the first other handle in the
        // driver's handle order.
        WebDriverWait wait = new WebDriverWait(connector.getDriver(), Duration.ofSeconds(timeout));
        wait.until(ExpectedConditions.numberOfWindowsToBe(expectedNumberOfWindows));

        connector.getDriver()
                .getWindowHandles()
                .stream()
                .filter(w -> getCurrentWindow()
                        .map(cw -> !cw.equals(w))
                        .orElse(true)
                )
                .findFirst()
                .map(otherWindow -> connector.getDriver().switchTo().window(otherWindow))
                .orElseThrow(() -> new HarnessException("Not possible to switch to other window. Only current window" +
                                                           " is present."));
    }

    public void switchToWindowByTitle(String title) {
        // Switches to each handle in turn and compares its title exactly. If nothing matches,
        // focus stays on the last window tried before HarnessException is thrown.
        for (String winHandle : connector.getDriver().getWindowHandles()) {
            if(connector.getDriver().switchTo().window(winHandle).getTitle().equals(title)){
                return;
            }
        }
        throw new HarnessException("A browser window named \"" + title + "\" was not found");
    }

    public void switchWindowResolution(int width, int height) {
        WebDriver.Window window = connector.getDriver().manage().window();
        Dimension targetSize = new Dimension(width, height);
        window.setSize(targetSize);

        // The size is read back after being set, and any difference from the requested width and
        // height throws IllegalStateException.
        Dimension currentSize = window.getSize();
        if (!targetSize.equals(currentSize)) {
            throw new IllegalStateException(String.format("Failed to switch window size to %d %d", width, height));
        }
    }

    /**
     * Empty when the focused window has already been closed, so the caller can treat every handle
     * as "other".
     */
    private Optional<String> getCurrentWindow() {
        try {
            return Optional.of(connector.getDriver().getWindowHandle());
        } catch (NoSuchWindowException e) {
            return Optional.empty();
        }
    }

    public void closeCurrentWindow() {
        // Closes only the focused window and leaves the driver without a focused window, so a
        // switch is needed before further commands.
        connector.getDriver().close();
    }
}
