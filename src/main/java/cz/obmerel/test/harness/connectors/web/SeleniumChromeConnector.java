/*
 * Supplies a local Chrome driver, or Chrome capabilities for a grid, both built from the same
 * option set taken from configuration. getLocalWebDriver first points the webdriver.chrome.driver
 * system property at the configured driver path. It then starts a driver only when a browser
 * binary path is also configured. getChromeOptions layers whitespace-split configured arguments,
 * the constructor's extra options, default and configured capabilities, the test's unique ID as
 * session name, an optional platform and an optional download directory.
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
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Adjusted connector initializing Chrome driver.
 * Driver requires more settings that are used in interactions.
 *
 *
 */
public class SeleniumChromeConnector extends SeleniumWebConnector {

    public SeleniumChromeConnector(Function<String, By> defaultLookup, StoreAccessor store, String... extraOptions) {
        super(defaultLookup, store, extraOptions);
    }

    @Override
    protected Pair<WebDriver, Boolean> getLocalWebDriver() {
        // Runs before the binary lookup, so a missing driver path fails with an AssertionError
        // even when the binary path is also missing.
        setupDriver();
        // With no binary path the result is null, which the base class's driver selection filters
        // out, ending in its IllegalStateException; false marks a started driver as local.
        return Optional.ofNullable(store.getConfig("selenium.chromebinary.path"))
                .map(bin -> {
                    ChromeOptions chromeOptions = getChromeOptions();
                    chromeOptions.setBinary(bin);
                    return chromeOptions;
                })
                .map(o -> Pair.<WebDriver, Boolean>of(new ChromeDriver(o), false))
                .orElse(null);
    }

    private void setupDriver() {
        Optional.ofNullable(store.getConfig("selenium.chrome.webdriver.path"))
                .map(path -> {
                    System.setProperty("webdriver.chrome.driver", path);
                    return path;
                })
                .orElseThrow(() -> new AssertionError("Please provide path to the Chrome driver using " +
                        "selenium.chrome.webdriver.path configuration key or use a selenium grid"));
    }

    private ChromeOptions getChromeOptions() {
        ChromeOptions chromeOptions = new ChromeOptions();
        // A value such as "--headless --window-size=1920,1080" splits on whitespace runs into two
        // arguments, which are added before the constructor's extra options.
        Optional.ofNullable(store.getConfig("selenium.webdriver.chrome.options"))
                .map(o -> o.split("\\s+")).ifPresent(chromeOptions::addArguments);
        chromeOptions.addArguments(extraOptions);
        driverUtils().addDefaultDesiredCapabilities(chromeOptions);
        driverUtils().addAdditionalDesiredCapabilities(chromeOptions, "selenium.chrome.capabilities");
        // toString is called on the stored unique ID, so building options fails unless that value
        // is present.
        chromeOptions.setCapability("se:name", store.get(HarnessConfigConstants.TEST_UNIQUE_ID).toString());
        Optional.ofNullable(store.getConfig(HarnessConfigConstants.SELENIUM_GRID_PLATFORM)).ifPresent(platform -> chromeOptions.setPlatformName(platform));

        // The prefs experimental option is set only when a download directory is configured.
        Optional.ofNullable(store.getConfig(HarnessConfigConstants.SELENIUM_DOWNLOAD_DIRECTORY))
                .ifPresent(directory -> {
                    Map<String, Object> prefs = new HashMap<>();
                    prefs.put("download.default_directory", directory);
                    chromeOptions.setExperimentalOption("prefs", prefs);
                });
        return chromeOptions;
    }

    @Override
    protected Capabilities getDesiredRemoteCapabilities() {
        // Builds a fresh option set on each call, so grid sessions get the same arguments and
        // capabilities as local ones.
        return new DesiredCapabilities(getChromeOptions());
    }

    @Override
    public void downloadFileViaIePrompt(int waitInSeconds) {
        throw new HarnessException("This method is not implemented on Chrome. Use capabilities settings instead.");
    }
}
