/*
 * Gives tests one facade over a Selenium browser session. The constructors read the application
 * base URL, the browser choice and a default element wait from configuration, with system
 * properties taking precedence for the browser and the wait, and then build a per-thread connector
 * of the matching browser type. Nearly all public methods fetch the calling thread's connector and
 * forward to one of its helpers (waits, clicks, typing, selects, cookies, navigation, windows,
 * driver utilities), and overloads without a Lookup pass Lookup.DEFAULT. Some wait methods swap
 * the caller's timeout for the configured default when the caller passes the Wait annotation's own
 * default. A few methods chain calls, such as popup handling and dismissing the Edge print dialog.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.connectors.web.SeleniumChromeConnector;
import cz.obmerel.test.harness.connectors.web.SeleniumEdgeConnector;
import cz.obmerel.test.harness.connectors.web.SeleniumWebConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.data.Browser;
import cz.obmerel.test.harness.exception.HarnessConfigurationException;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.web.Clickable;
import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.TextContainer;
import cz.obmerel.test.harness.support.web.Until;
import cz.obmerel.test.harness.support.web.Wait;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.platform.commons.util.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.logging.LogType;

public class WebEndpoint extends CommonEndpoint {

    /**
     * Key read first as a system property and then from the store to choose the browser; the same
     * string serves both sources.
     */
    private static final String BROWSER_CONFIG_KEY = "browser";
    /**
     * Key for the default element wait, looked up the same way; a resolved value of 0 means caller
     * timeouts are never overridden.
     */
    private static final String WAIT_DEFAULT_CONFIG_KEY = "waitSecondsForElementDefault";

    private static final Logger logger = LogManager.getLogger(WebEndpoint.class);

    /**
     * One connector per thread, so tests running in parallel threads each drive their own browser;
     * every facade method resolves it with get() on the calling thread.
     */
    protected ThreadLocal<SeleniumWebConnector> connector;

    /**
     * These three fields are resolved once in the constructors and are not reassigned anywhere in
     * this class.
     */
    private String applicationBase;
    private Browser browser;
    private int waitDefaultFromConfig;

    public WebEndpoint(String endpointUrl,
                       Function<String, By> defaultLookup,
                       StoreAccessor store,
                       String... extraOptions) {
        super(store);
        // endpointUrl is used as a configuration key, not as a URL; a missing entry aborts
        // construction with IllegalStateException.
        this.applicationBase = getApplicationUrlFromConfig(endpointUrl, store);
        this.browser = getBrowserByConfigName(store);
        this.waitDefaultFromConfig = getWaitDefaultFromConfig(store);
        // Must run after the browser field is assigned, because getConnectorSupplier switches on
        // it to pick the connector type.
        initConnector(defaultLookup, store, extraOptions);
    }

    /**
     * The given defaultBrowser wins unless the ignore-default-browser config flag is true; in that
     * case the system-property or configured browser is used instead.
     */
    public WebEndpoint(String endpointUrl,
                       Function<String, By> defaultLookup,
                       StoreAccessor store,
                       Browser defaultBrowser,
                       String... extraOptions) {
        super(store);
        this.applicationBase = getApplicationUrlFromConfig(endpointUrl, store);
        this.browser = getBrowserWithCheckIgnoreDefaultParam(defaultBrowser, store);
        this.waitDefaultFromConfig = getWaitDefaultFromConfig(store);
        initConnector(defaultLookup, store, extraOptions);
    }

    private boolean ignoreDefaultBrowser(StoreAccessor store) {
        // Any value other than a case-insensitive "true", including a missing key, which falls
        // back to "false", yields false.
        return Boolean.parseBoolean(store.getConfig("ignore-default-browser", "false"));
    }

    private void initConnector(Function<String, By> defaultLookup,
                               StoreAccessor store,
                               String... extraOptions) {
        Supplier<SeleniumWebConnector> connectorSupplier = getConnectorSupplier(defaultLookup, store, extraOptions);
        // withInitial makes every other thread build its own connector lazily on its first get().
        this.connector = ThreadLocal.withInitial(connectorSupplier);
        // The explicit set creates the constructing thread's connector right away, so the browser
        // starts during construction and the supplier is not called a second time for this thread.
        this.connector.set(connectorSupplier.get());
    }

    private String getApplicationUrlFromConfig(String endpointUrl, StoreAccessor store) {
        // Looks up the value stored under endpointUrl; a null result throws IllegalStateException
        // naming the missing key.
        String applicationUrl = Optional.ofNullable(store.getConfig(endpointUrl))
                .orElseThrow(() -> new IllegalStateException("You need to configure " +
                        endpointUrl + " to work with application!"));
        // The supplier form defers building the message until the info level is enabled.
        logger.info("Successfully found endpoint URL: {}", () -> applicationUrl);
        return applicationUrl;
    }

    private Browser getBrowserWithCheckIgnoreDefaultParam(Browser defaultBrowser, StoreAccessor store) {
        // Returns the configured browser only when the ignore flag is set; otherwise it logs and
        // returns defaultBrowser unchanged.
        if(ignoreDefaultBrowser(store)) {
            return getBrowserByConfigName(store);
        } else {
            logger.info("Default browser will be used. Browser in config file will be ignored!");
            return defaultBrowser;
        }
    }

    private Browser getBrowserByConfigName(StoreAccessor store) {
        // A browser system property overrides the store entry, so one run can switch browsers
        // without editing configuration.
        String browserConfigName = System.getProperty(BROWSER_CONFIG_KEY);
        if (browserConfigName == null) {
            browserConfigName = store.getConfig(BROWSER_CONFIG_KEY);
        }
        return Browser.getBrowserByConfigName(browserConfigName);
    }

    private Supplier<SeleniumWebConnector> getConnectorSupplier(Function<String, By> defaultLookup,
                                                                StoreAccessor store,
                                                                String... extraOptions) {
        // Returns a factory rather than a connector so that ThreadLocal can create one per thread.
        // Chrome connectors receive the extra options, while Edge connectors are built from the
        // lookup and store only. Any other Browser value fails with HarnessConfigurationException
        // during construction, before any driver starts.
        switch (browser) {
            case GOOGLE_CHROME:
                return () -> new SeleniumChromeConnector(defaultLookup, store, extraOptions);
            case MS_EDGE:
                return () -> new SeleniumEdgeConnector(defaultLookup, store);
            default:
                throw new HarnessConfigurationException("Unsupported browser defined in configuration.");
        }
    }

    public String getApplicationBase() {
        return applicationBase;
    }

    public void openApplication(String... pathParts) {
        connector.get().getDriver().get(getApplicationBase() + concatenatePathParts(pathParts));
        maximizeBrowserWindow();
    }

    private String concatenatePathParts(String[] pathParts) {
        // Null, empty or blank parts are dropped before joining with "/", so an empty array yields
        // an empty string and the base URL is opened as it is.
        return Arrays.stream(pathParts)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining("/"));
    }

    public void maximizeBrowserWindow() {
        connector.get().getDriver().manage().window().maximize();
    }

    // alternatives without or with lookup and/or with or without until arguments:

    // with timeout, lookup and until
    public void waitForElementsToLoad(int timeoutSeconds, Lookup lookup, Until until, String... elementsToCheck) {
        // Runs the caller's timeout through the configured-default substitution before delegating;
        // the three shorter overloads funnel here, so they share that behaviour.
        int timeout = getTimeoutValue(timeoutSeconds);
        connector.get().waits().waitForElements(timeout, lookup, until, elementsToCheck);
    }

    // timeout, no lookup + no until
    public void waitForElementsToLoad(int timeoutSeconds, String... elementsToCheck) {
        waitForElementsToLoad(timeoutSeconds, Lookup.DEFAULT, Until.PRESENT_IN_DOM, elementsToCheck);
    }
    // timeout, lookup, no until
    public void waitForElementsToLoad(int timeoutSeconds, Lookup lookup, String... elementsToCheck) {
        waitForElementsToLoad(timeoutSeconds, lookup, Until.PRESENT_IN_DOM, elementsToCheck);
    }
    // timeout, until, no lookup
    public void waitForElementsToLoad(int timeoutSeconds, Until until, String... elementsToCheck) {
        waitForElementsToLoad(timeoutSeconds, Lookup.DEFAULT, until, elementsToCheck);
    }

    // with timeout, lookup and no until
    public void waitForAnyElementToLoad(int timeoutSeconds, Lookup lookup, String... elementsToCheck){
        // Passes timeoutSeconds straight through without getTimeoutValue, so the configured
        // default never replaces it here.
        connector.get().waits().waitForAtLeastOneElement(timeoutSeconds, lookup, elementsToCheck);
    }

    public void waitForAnyElementToLoad(int timeoutSeconds, String... elementsToCheck){
        waitForAnyElementToLoad(timeoutSeconds, Lookup.DEFAULT, elementsToCheck);
    }

    public void waitForElementAndRefresh(String waitElementPath, String refreshElementPath,
                                         Lookup waitElementLookup, Lookup refreshElementLookup,
                                         int timeoutSeconds, int pollingEverySeconds) {
        // The wait target and the refresh element can use different lookups, for example an XPath
        // target with a default-lookup refresh element.
        connector.get().waits().waitForElementAndRefresh(waitElementPath, refreshElementPath,
                waitElementLookup, refreshElementLookup, timeoutSeconds, pollingEverySeconds);
    }

    public void waitForElementAndRefresh(String waitElementPath, String refreshElementPath,
                                         int timeoutSeconds, int pollingEverySeconds){
        connector.get().waits().waitForElementAndRefresh(waitElementPath, refreshElementPath,
                Lookup.DEFAULT, Lookup.DEFAULT, timeoutSeconds, pollingEverySeconds);
    }

    public void waitForElementAndRefresh(String waitElementPath, String refreshElementPath){
        // Uses a 20-second overall timeout, polling every 1 second, and the default lookup for
        // both elements.
        connector.get().waits().waitForElementAndRefresh(waitElementPath, refreshElementPath,
                Lookup.DEFAULT, Lookup.DEFAULT,20, 1);
    }

    // refreshes via the given function while waiting for the element to appear
    public void waitForElementAndRefresh(String waitElementPath,
                                         Lookup waitElementLookup, Runnable refreshFunction,
                                         int timeoutSeconds, int pollingEverySeconds) {
        // Passes true as the final flag; waitForElementDisappearOrRefresh below makes the same
        // call with false.
        connector.get().waits().waitForElementAndRefresh(waitElementPath,
                waitElementLookup, refreshFunction, timeoutSeconds, pollingEverySeconds, true);
    }

    public void waitForElementDisappearOrRefresh(String waitElementPath,
                                                 Lookup waitElementLookup, Runnable refreshFunction,
                                                 int timeoutSeconds, int pollingEverySeconds) {
        // Identical to the refresh-function variant above except that the final flag passed to the
        // waits helper is false.
        connector.get().waits().waitForElementAndRefresh(waitElementPath,
                waitElementLookup, refreshFunction, timeoutSeconds, pollingEverySeconds, false);
    }

    public void waitOrFailOnErrorElement(int timeoutSeconds, String pathForWaiting,
                                         String pathToFail, Lookup lookup) {
        // The timeout is passed as given, unlike waitOrFailOnErrorXpath, which runs it through
        // getTimeoutValue.
        connector.get().waits().waitOrFailOnErrorElement(timeoutSeconds, pathForWaiting, pathToFail, lookup);
    }

    // with timeout, lookup and until
    public void waitOrFailOnErrorXpath(int timeoutSeconds, Lookup lookup, Until until,String xpathToFail, String... elementsToCheck) {
        // Applies the same configured-default substitution as waitForElementsToLoad before
        // delegating.
        int timeout = getTimeoutValue(timeoutSeconds);
        connector.get().waits().waitOrFailOnErrorXpath(timeout, lookup, until, xpathToFail, elementsToCheck);
    }

    // ---------------Alerts---------------
    public void dismissAlert(int timeout) {
        // Each alert method forwards its timeout unchanged to the alerts helper of the current
        // thread's connector.
        connector.get().alerts().dismissAlert(timeout);
    }

    public void acceptAlert(int timeout) {
        connector.get().alerts().acceptAlert(timeout);
    }


    public String getAlertText(int timeout) {
        return connector.get().alerts().getAlertText(timeout);
    }

    public boolean isAlertPresent(int timeout) {
        return connector.get().alerts().isAlertPresent(timeout);
    }

    // ---------------Clickable facade---------------
    public void click(Clickable clickable, Lookup lookup) {
        connector.get().clicks().click(clickable, lookup);
    }

    // no lookup
    public void click(Clickable clickable) {
        // Overloads in this facade that take no Lookup pass Lookup.DEFAULT.
        click(clickable, Lookup.DEFAULT);
    }

    public void doubleClick(Clickable clickable, Lookup lookup) {
        connector.get().clicks().doubleClick(clickable, lookup);
    }

    public void jsDoubleClick(Clickable clickable, Lookup lookup) {
        connector.get().clicks().jsDoubleClick(clickable, lookup);
    }

    public void jsClick(Clickable clickable, Lookup lookup) {
        connector.get().clicks().jsClick(clickable, lookup);
    }

    public void jsClick(Clickable clickable) {
        jsClick(clickable, Lookup.DEFAULT);
    }

    // ---------------Text Input facade---------------
    public void type(TextContainer input, String text, boolean clear, Lookup lookup) {
        connector.get().types().type(input, text, clear, lookup);
    }

    public void type(TextContainer input, String text, boolean clear) {
        type(input, text, clear, Lookup.DEFAULT);
    }

    public void jsType(TextContainer input, String text, boolean clear, Lookup lookup) {
        connector.get().types().jsType(input, text, clear, lookup);
    }

    public void jsType(TextContainer input, String text, boolean clear) {
        jsType(input, text, clear, Lookup.DEFAULT);
    }

    public void typeWithControlDown(String input, String keys, Lookup lookup) {
        connector.get().types().typeWithControlDown(input, keys, lookup);
    }

    public void typeWithControlDown(String input, String keys) {
        typeWithControlDown(input, keys, Lookup.DEFAULT);
    }

    // ---------------Elements facade---------------
    public void isAtLeastOneElementPresent(String path, Lookup lookup) {
        connector.get().elementsChecks().isAtLeastOneElementPresent(path, lookup);
    }

    // no lookup
    public void isAtLeastOneElementPresent(String path) {
        isAtLeastOneElementPresent(path, Lookup.DEFAULT);
    }

    // whether an element exists at the given path
    public boolean isElementPresent(String path, Lookup lookup) {
        return connector.get().elementsChecks().isElementPresent(path, lookup);
    }

    // no lookup
    public boolean isElementEnabled(String path){
        return isElementEnabled(path, Lookup.DEFAULT);
    }

    public boolean isElementEnabled(String path, Lookup lookup){
        return connector.get().elementsChecks().isElementEnabled(path, lookup);
    }

    // check the content of an element against given text
    public void checkElementContent(String id, String content, Lookup lookup) {
        connector.get().elementsChecks().checkElementContent(id, content, lookup);
    }

    // no lookup
    public void checkElementContent(String id, String content) {
        checkElementContent(id, content, Lookup.DEFAULT);
    }

    // ---------------Execution facade---------------
    public Object executeScript(String script, Object... args) {
        // Runs the script in the calling thread's browser and returns the helper's result;
        // isHeadlessModeOn relies on this to read the user agent.
        return connector.get().scripts().executeScript(script, args);
    }

    // ---------------Cookies facade---------------
    public String getCookie(String name) {
        return connector.get().cookies().getCookie(name);
    }

    // add cookies with all parameters
    public void addCookies(String name, String value, String domain, String path, Date expiry, boolean isSecure, boolean isHttpOnly) {
        connector.get().cookies().addCookie(name, value, domain, path, expiry, isSecure, isHttpOnly);
    }

    // here we do not set domain, path, expire date
    public void addCookies(String name, String value) {
        // Passes null domain, path and expiry, and marks the cookie secure and not HTTP-only.
        connector.get().cookies().addCookie(name, value, null, null, null, true, false);
    }

    // add cookies via object Cookie
    public void addCookies(Cookie cookie) {
        connector.get().cookies().addCookie(cookie);
    }


    // ---------------Select facade---------------
    public void selectByVisibleText(String path, String text, Lookup lookup) {
        connector.get().selects().selectByVisibleText(path, text, lookup);
    }

    public void selectByVisibleText(String path, String text) {
        selectByVisibleText(path, text, Lookup.DEFAULT);
    }

    public void selectByValue(String path, String value, Lookup lookup) {
        connector.get().selects().selectByValue(path, value, lookup);
    }

    public void selectByValue(String path, String value) {
        selectByValue(path, value, Lookup.DEFAULT);
    }

    public void selectByOptionOrder(String path, int optionOrder, Lookup lookup) {
        connector.get().selects().selectByOptionOrder(path, optionOrder, lookup);
    }

    public void selectByOptionOrder(String path, int optionOrder) {
        // Calls the selects helper directly with Lookup.DEFAULT, which has the same effect as
        // delegating to the three-argument overload.
        connector.get().selects().selectByOptionOrder(path, optionOrder, Lookup.DEFAULT);
    }

    public void selectByContainingTexts(String path, List<String> textOptionsParts) {
        selectByContainingTexts(path, Lookup.DEFAULT, textOptionsParts);
    }

    public void selectByContainingTexts(String path, Lookup lookup, List<String> textOptionsParts) {
        connector.get().selects().selectByContainingTexts(path, lookup, textOptionsParts);
    }

    public String getSelectedFirstItemText(String path, Lookup lookup) {
        return connector.get().selects().getFirstSelectedOptionText(path, lookup);
    }

    public String getSelectedFirstItemText(String path) {
        return getSelectedFirstItemText(path, Lookup.DEFAULT);
    }

    // ---------------WebElement action facade---------------
    public String getText(String path, Lookup lookup) {
        return connector.get().elementsActions().getText(path, lookup);
    }

    public String getText(String path) {
        return getText(path, Lookup.DEFAULT);
    }

    // ---------------Navigation facade---------------
    public void switchToFrame(String frame, Lookup lookup) {
        connector.get().frames().switchToFrame(frame, lookup);
    }

    public void switchToFrame(String frame) {
        switchToFrame(frame, Lookup.DEFAULT);
    }


    public void switchToDefaultContent() {
        connector.get().navigations().switchToDefaultContent();
    }

    public void changePath(String path) {
        connector.get().navigations().navigateTo(applicationBase+path);
    }

    public void changeUrl(String url) {
        connector.get().navigations().navigateTo(url);
    }


    public void navigateBack() {
        connector.get().navigations().navigateBack();
    }

    public void navigateForward() { connector.get().navigations().navigateForward(); }

    public void refeshPage() {
        connector.get().navigations().navigateRefresh();
    }

    // ---------------Driver utils---------------
    public String takeSnapshot(String prefix) {
        // The file name is prefix, class name and current milliseconds followed by ".png", for
        // example "login-WebEndpoint-<millis>.png".
        return connector.get().driverUtils().takeSnapshot(getFileName(prefix, ".png"));
    }

    public Set<String> captureLogs(String prefix) {
        // Captures five Selenium log types, each into its own file named like
        // "<prefix>.browser-WebEndpoint-<millis>" with no suffix. Each name is computed
        // separately, so the millisecond part can differ between types. The result is a set of
        // whatever each captureLog call returns, so equal results collapse into one entry.
        return Stream.of(LogType.BROWSER, LogType.CLIENT, LogType.DRIVER, LogType.PERFORMANCE, LogType.SERVER)
                .map(logType -> connector.get().driverUtils().captureLog(getFileName(String.format("%s.%s", prefix, logType)), logType))
                .collect(Collectors.toSet());
    }

    public void captureDom(String prefix) {
        // The dump file ends in ".dom.dump.html" after the same prefix, class and time pattern.
        connector.get().driverUtils().captureDom(getFileName(prefix, ".dom.dump.html"));
    }

    protected String getFileName(String prefix) {
        return getFileName(prefix, null);
    }

    protected String getFileName(String prefix, String suffix) {
        // A null prefix leaves out both the prefix and its dash, and a null suffix appends
        // nothing. getSimpleName uses the runtime class, so a subclass's name appears instead of
        // WebEndpoint.
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
            sb.append("-");
        }
        sb.append(this.getClass().getSimpleName());
        sb.append("-");
        sb.append(System.currentTimeMillis());
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    // get current url of a browser
    public String getCurrentUrl() {
        return connector.get().getCurrentUrl();
    }


    @Override
    public void close() {
        // Closes only the calling thread's connector, and connectors created by other threads stay
        // open. On a thread that has not used this endpoint yet, get() first builds a new
        // connector through the supplier and then closes it.
        connector.get().close();
    }

    public void closeCurrentWindow() {
        connector.get().windows().closeCurrentWindow();
    }

    public void sleepSeconds(int seconds) {
        sleep(TimeUnit.SECONDS, seconds);
    }

    public void sleep(TimeUnit timeUnit, long timeout) {
        try {
            timeUnit.sleep(timeout);
        } catch (InterruptedException e) {
            logger.warn("Sleep throws InterruptedException!", e);
            // Restoring the interrupt flag lets callers further up still see the interruption; the
            // sleep ends early and no exception propagates.
            Thread.currentThread().interrupt();
        }
    }

    public void switchToOtherWindow(int timeout, int expectedNumberOfWindows) {
        connector.get().windows().switchToOtherWindow(timeout, expectedNumberOfWindows);
    }

    public void switchToWindowByTitle(String windowTitle) {
        connector.get().windows().switchToWindowByTitle(windowTitle);
    }

    public void switchToActiveElement() {
        connector.get().getDriver().switchTo().activeElement();
    }

    public void closePopup(int closeWindowTimeout) {
        // Closes the popup first and then switches with an expected window count of 1. The order
        // matters because the switch is told how many windows should remain.
        this.closeCurrentWindow();
        this.switchToOtherWindow(closeWindowTimeout, 1);

    }

    public void focusToNewPopup(int openWindowTimeout) {
        // Expects two windows: the original one and the newly opened popup.
        this.switchToOtherWindow(openWindowTimeout, 2);
    }

    public boolean isHeadlessModeOn() {
        // Reads navigator.userAgent in the page and looks for the substring "Headless", which
        // headless Chromium-based browsers report in their user agent.
        return this.executeScript("return navigator.userAgent")
                .toString()
                .contains("Headless");
    }

    public void dismissEdgePrintDialog() {
        // Any browser other than MS_EDGE fails with HarnessException before the page is touched.
        if (this.browser != Browser.MS_EDGE) {
            throw new HarnessException("Method dismissEdgePrintDialog is designed only for " +
                    "browser MS Edge");
        }

        if (this.isHeadlessModeOn()) {
            // In headless mode the dialog is treated as an alert: isAlertPresent gets 30 and
            // dismissAlert gets 1 as timeouts, and nothing happens if no alert is found.
            if (this.isAlertPresent(30)) {
                this.dismissAlert(1);
            }
        } else {
            // Remembers the current window handle so the finally block can return to it whether or
            // not the Cancel click succeeds.
            String originalWindow = this.connector.get().getDriver().getWindowHandle();
            try {
                // With a visible UI the print dialog is expected as a second window. The Cancel
                // button is then awaited by XPath for 30 seconds and clicked directly through the
                // driver.
                this.switchToOtherWindow(30, 2);

                final String btnCancelXpath = "//button[span[text()='Cancel']]";

                this.waitForElementsToLoad(30, Lookup.XPATH, btnCancelXpath);
                connector.get().getDriver().findElement(By.xpath(btnCancelXpath)).click();
            } finally {
                // Runs even when the switch, wait or click throws, so later calls act on the
                // original window again.
                this.connector.get().getDriver().switchTo().window(originalWindow);
            }
        }
    }

    public void switchWindowResolution(int width, int height) {
        connector.get().windows().switchWindowResolution(width, height);
    }

    public void moveToElement(String path, Lookup lookup) {
        connector.get().elementsActions().moveToElement(path, lookup);
    }

    public void moveToElement(String path) {
        moveToElement(path, Lookup.DEFAULT);
    }

    public void moveToElementAndClickToOtherElement(String hoverElementPath, String clickElementPath, Lookup lookup) {
        connector.get().elementsActions().moveToElementAndClick(hoverElementPath, clickElementPath, lookup);
    }

    public void moveToElementAndClickToOtherElement(String hoverElementPath, String clickElementPath) {
        moveToElementAndClickToOtherElement(hoverElementPath, clickElementPath, Lookup.DEFAULT);
    }

    @Deprecated
    public void scrollToPageBottom() {
        // Sends the END key through the key helper; scrollToPageTop does the same with HOME.
        sendKeysOneAtATime(Keys.END);
    }

    @Deprecated
    public void scrollToPageTop() {
        sendKeysOneAtATime(Keys.HOME);
    }

    /**
     * Basic send keys method.
     * Keys are sent one at a time
     *
     * @param keys to be sent
     */
    public void sendKeysOneAtATime(Keys... keys) {
        connector.get().sendKeys().sendKeysOneAtATime(keys);
    }

    /**
     * Sends key combinations as a chord.
     * Chord will include all keys given
     *
     * @param keys List of keys to be sent in chord
     */
    public void sendKeysAsChord(Keys... keys) {
        connector.get().sendKeys().sendKeysAsChord(keys);
    }

    public boolean isElementVisible(final String path, Lookup lookup) {
        return connector.get().elementsActions().isElementVisible(path, lookup);
    }

    public boolean isElementVisible(final String path) {
        return isElementVisible(path, Lookup.DEFAULT);
    }

    public boolean isElementVisible(int timeout, final String path, Lookup lookup) {
        // Unlike the two overloads above, this one forwards a timeout to the actions helper.
        return connector.get().elementsActions().isElementVisible(timeout, path, lookup);
    }

    public void dragAndDrop(String source, String target, Lookup lookup) {
        connector.get().elementsActions().dragAndDropElement(source, target, lookup);
    }

    public void dragAndDrop(String source, String target) {
        dragAndDrop(source, target, Lookup.DEFAULT);
    }

    public void dragAndDropBy(String source, int xOffset, int yOffset, Lookup lookup) {
        connector.get().elementsActions().dragAndDropBy(source, xOffset, yOffset, lookup);
    }

    public void dragAndDropBy(String source, int xOffset, int yOffset) {
        dragAndDropBy(source, xOffset, yOffset, Lookup.DEFAULT);
    }

    public void scrollIntoView(String path, Lookup lookup) {
        connector.get().elementsActions().scrollIntoView(path, lookup);
    }

    public void scrollIntoView(String path) {
        connector.get().elementsActions().scrollIntoView(path, Lookup.DEFAULT);
    }

    public String getAttribute(String path, Lookup lookup, String attributeName) {
        return connector.get().getAttribute(path, lookup, attributeName);
    }

    public String getAttribute(String path, String attributeName) {
        return getAttribute(path, Lookup.DEFAULT, attributeName);
    }

    public Browser getBrowser() {
        return this.browser;
    }

    public void downloadFileViaIePrompt(int waitInSeconds) {
        this.connector.get().downloadFileViaIePrompt(waitInSeconds);
    }

    private int getWaitDefaultFromConfig(StoreAccessor store) {
        // System property first, then the store with "0" as fallback. Integer.parseInt throws
        // NumberFormatException for a non-numeric value, which aborts construction.
        String waitForElementDefault = System.getProperty(WAIT_DEFAULT_CONFIG_KEY);
        if (waitForElementDefault == null) {
            waitForElementDefault = store.getConfig(WAIT_DEFAULT_CONFIG_KEY, "0");
        }
        return Integer.parseInt(waitForElementDefault);
    }

    private int getWaitDefaultFromMethod() {
        try {
            // Reads, through reflection, the default declared for the waitSecondsForElement
            // element of the Wait annotation and unboxes it to int. If that element does not
            // exist, the stack trace is printed and 0 is returned.
            return (int) Wait.class.getDeclaredMethod("waitSecondsForElement").getDefaultValue();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // replaces the annotation's default timeout with the configured one, if set
    private int getTimeoutValue(int timeoutSeconds) {
        int timeout = timeoutSeconds;
        // Replaces the timeout only when a non-zero default is configured and the caller passed
        // exactly the annotation's default. For example, with an annotation default of 10 and a
        // configured 25, a call with 10 becomes 25 while a call with 15 stays 15. With nothing
        // configured the value is 0 and every timeout is kept.
        if (waitDefaultFromConfig != 0 && timeoutSeconds == getWaitDefaultFromMethod()) {
            timeout = waitDefaultFromConfig;
        }
        return timeout;
    }

    public List<WebElement> findAndGetListOfElements(String path, Lookup lookup) {
        return connector.get().elementsActions().findElements(path, lookup);
    }

    public String getNodeHost() {
        return this.connector.get().getNodeHost();
    }

    public Boolean checkIfFileExists(String filename, int waitInSeconds, String directory,
                                     boolean deleteFile,
                                     boolean useDirectoryListMethod) {
        // Reorders the arguments for the helper, which takes the directory first.
        return this.connector.get().driverUtils().checkIfFileExists(directory, filename,
                waitInSeconds, deleteFile, useDirectoryListMethod);
    }

    public Boolean checkIfFileExists(String filename,
                                     int waitInSeconds, String directory,
                                     boolean deleteFile) {
        // The shorter overloads fill in defaults step by step: useDirectoryListMethod false, then
        // deleteFile true, then a null directory.
        return checkIfFileExists(filename, waitInSeconds, directory, deleteFile, false);
    }

    public Boolean checkIfFileExists(String filename,
                                     int waitInSeconds, String directory) {
        return checkIfFileExists(filename, waitInSeconds, directory, true);
    }

    public Boolean checkIfFileExists(String filename, int waitInSeconds) {
        return checkIfFileExists(filename, waitInSeconds, null, true);
    }


}
