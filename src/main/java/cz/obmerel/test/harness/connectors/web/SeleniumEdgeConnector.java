/*
 * Supplies a local Edge driver, or Edge capabilities for a grid, both built from one option set
 * taken from configuration. Unlike the Chrome variant, the local path needs only the driver path,
 * always starts a driver and maximizes its window. The constructor passes no extra options, so
 * extraOptions is the empty array from the two-argument base constructor.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class SeleniumEdgeConnector extends SeleniumWebConnector {

    public SeleniumEdgeConnector(Function<String, By> defaultLookup, StoreAccessor store) {
        super(defaultLookup, store);
    }

    @Override
    protected Pair<WebDriver, Boolean> getLocalWebDriver() {
        // Throws an AssertionError before any driver is created when selenium.edge.webdriver.path
        // is not configured.
        setupDriver();
        EdgeDriver driver = new EdgeDriver(getEdgeOptions());
        driver.manage().window().maximize();
        // Never returns null, so when no grid URL is configured this local driver is always
        // chosen; false marks it as local.
        return Pair.of(driver, false);
    }

    private void setupDriver() {
        Optional.ofNullable(store.getConfig("selenium.edge.webdriver.path"))
                .map(path -> {
                    System.setProperty("webdriver.edge.driver", path);
                    return path;
                })
                .orElseThrow(() -> new AssertionError("Please provide path to the Edge driver using " +
                        "selenium.edge.webdriver.path configuration key or use a selenium grid"));
    }

    private EdgeOptions getEdgeOptions() {
        EdgeOptions edgeOptions = new EdgeOptions();
        // Default capabilities are applied before the configured arguments here, whereas the
        // Chrome variant applies them after.
        driverUtils().addDefaultDesiredCapabilities(edgeOptions);
        Optional.ofNullable(store.getConfig("selenium.webdriver.edge.options"))
                .map(o -> o.split("\\s+")).ifPresent(edgeOptions::addArguments);
        edgeOptions.addArguments(extraOptions);
        driverUtils().addAdditionalDesiredCapabilities(edgeOptions, "selenium.edge.capabilities");
        edgeOptions.setCapability("se:name", store.get(HarnessConfigConstants.TEST_UNIQUE_ID).toString());
        Optional.ofNullable(store.getConfig(HarnessConfigConstants.SELENIUM_GRID_PLATFORM)).ifPresent(platform -> edgeOptions.setPlatformName(platform));

        // The prefs map is always set: clipboard access gets setting value 1, and a download
        // directory is added only when configured.
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("profile.default_content_setting_values.clipboard", 1);
        Optional.ofNullable(store.getConfig(HarnessConfigConstants.SELENIUM_DOWNLOAD_DIRECTORY))
                .ifPresent(directory -> prefs.put("download.default_directory", directory));
        edgeOptions.setExperimentalOption("prefs", prefs);
        return edgeOptions;
    }

    @Override
    protected Capabilities getDesiredRemoteCapabilities() {
        return new DesiredCapabilities(getEdgeOptions());
    }

    @Override
    public void downloadFileViaIePrompt(int waitInSeconds) {
        throw new HarnessException("This method is not implemented on Chrome. Use capabilities settings instead.");
    }

}
