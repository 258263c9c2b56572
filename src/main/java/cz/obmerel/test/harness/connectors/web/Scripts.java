/*
 * Runs JavaScript through the connector's driver. It throws IllegalStateException when the driver
 * does not implement JavascriptExecutor, and otherwise returns the script's result as converted by
 * WebDriver.
 */
package cz.obmerel.test.harness.connectors.web;

import java.util.Optional;

import org.openqa.selenium.JavascriptExecutor;

public class Scripts {

    private final SeleniumWebConnector connector;

    public Scripts(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public Object executeScript(String script, Object[] args) {
        JavascriptExecutor executor = Optional.of(connector.getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .orElseThrow(() -> new IllegalStateException("This driver does not support JavaScript!"));

        // Null args calls the form that takes no arguments. Otherwise the array elements become
        // arguments[0], arguments[1] and so on in the script.
        return args == null ? executor.executeScript(script) : executor.executeScript(script, args);

    }
}
