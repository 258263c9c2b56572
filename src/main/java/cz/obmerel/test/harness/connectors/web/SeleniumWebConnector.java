/*
 * Owns one WebDriver per connector and hands out action helpers that operate on it. The
 * constructor picks a driver in a fixed order: dedicated grid URL, then shared grid URL, then the
 * subclass's local driver. It records whether that driver is remote and sets a 2-second implicit
 * wait and a 90-second page load timeout. Each accessor such as waits() or selects() builds a new
 * helper around this connector on every call, so the helpers hold nothing but that reference.
 * Subclasses supply the local driver, the remote capabilities and the IE download prompt.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.connectors.Connector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.web.Lookup;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;

/**
 * The starting point for use of WEB capabilities.
 * This connector is after initialization able to produce other action factories
 * that execute declared actions over WebDriver
 *
 *
 */
public abstract class SeleniumWebConnector implements Connector {

    private final WebDriver webDriver;

    /**
     * True for drivers from either grid URL and false for the local driver, as reported by the
     * selected pair.
     */
    private final boolean isRemoteDriver;

    /**
     * Preferred default lookup for identifying elements in case of custom
     * specified element
     */
    protected final Function<String, By> defaultLookup;

    protected final StoreAccessor store;

    protected final String[] extraOptions;

    /**
     * Not set by the constructor; stays null until setNodeHost is called.
     */
    private String nodeHost;

    public SeleniumWebConnector(Function<String, By> defaultLookup, StoreAccessor store, String[] extraOptions) {
        // These three fields are assigned before getPreferredWebDriver runs, because it calls the
        // subclass's getLocalWebDriver, whose option building reads store and extraOptions before
        // the subclass constructor finishes.
        this.extraOptions = extraOptions;
        this.store = store;
        this.defaultLookup = defaultLookup;
        Pair<WebDriver, Boolean> driverInfo = getPreferredWebDriver();
        isRemoteDriver = driverInfo.getRight();
        WebDriver driver = driverInfo.getLeft();
        // The non-null filter in getPreferredWebDriver checks only the pair, not the driver inside
        // it, so a null driver is rejected here with a HarnessException.
        if (driver == null) {
            throw new HarnessException("We were not able to initialize webDriver. "
                    + "Please check your configs, logs and talk to your admin");
        }
        // findElement calls on this driver wait up to 2 seconds for an element to appear, and page
        // loads time out after 90 seconds.
        driver.manage().timeouts().implicitlyWait(2, TimeUnit.SECONDS);
        driver.manage().timeouts().pageLoadTimeout(90, TimeUnit.SECONDS);
        this.webDriver = driver;
    }

    public SeleniumWebConnector(Function<String, By> defaultLookup, StoreAccessor store) {
        this(defaultLookup, store, new String[0]);
    }

    public Clicks clicks() {
        return new Clicks(this);
    }

    public Waits waits() {
        return new Waits(this);
    }

    public Alerts alerts() {
        return new Alerts(this);
    }

    public Types types() {
        return new Types(this);
    }

    public Selects selects() {
        return new Selects(this);
    }

    public SendKeys sendKeys() {
        return new SendKeys(this);
    }

    public Frames frames() {
        return new Frames(this);
    }

    public Windows windows() {
        return new Windows(this);
    }

    public Navigations navigations() {
        return new Navigations(this);
    }

    public ElementsChecks elementsChecks() {
        return new ElementsChecks(this);
    }

    public Cookies cookies() {
        return new Cookies(this);
    }

    public Scripts scripts() {
        return new Scripts(this);
    }

    public ElementsActions elementsActions() {
        return new ElementsActions(this);
    }

    public Scrolling scrolling() {
        return new Scrolling(this);
    }

    public DriverUtils driverUtils() {
        return new DriverUtils(this);
    }

    public StoreAccessor getStore() {
        return store;
    }

    public boolean isRemoteDriver() {
        return isRemoteDriver;
    }

    public abstract void downloadFileViaIePrompt(int waitInSeconds);

    private Pair<WebDriver, Boolean> getPreferredWebDriver() {
        // Suppliers run lazily in order and findFirst stops at the first non-null pair, so a
        // configured dedicated grid URL means the shared grid and the local driver are never
        // tried.
        return Stream.<Supplier<Pair<WebDriver, Boolean>>>of
                (this::getDedicatedWebDriver, this::getSharedWebDriver, this::getLocalWebDriver)
                .map(Supplier::get).filter(Objects::nonNull).findFirst().orElseThrow(() ->
                        new IllegalStateException("No suitable web driver could be initialized."));
    }

    private Pair<WebDriver, Boolean> getDedicatedWebDriver() {
        // Returns null when the key is absent so the next supplier is tried; true marks the driver
        // as remote.
        return Optional.ofNullable(store.getConfig("selenium.grid.dedicated.url"))
                .map(url -> Pair.of(driverUtils().initializeRemoteWebDriver(url), true)).orElse(null);
    }

    private Pair<WebDriver, Boolean> getSharedWebDriver() {
        return Optional.ofNullable(store.getConfig("selenium.grid.shared.url"))
                .map(url -> Pair.of(driverUtils().initializeRemoteWebDriver(url), true)).orElse(null);
    }

    public String getAttribute(String path, Lookup lookup, String attributeName) {
        return waits().waitForLazyElement(path, lookup).getAttribute(attributeName);
    }

    protected abstract Pair<WebDriver, Boolean> getLocalWebDriver();

    protected abstract Capabilities getDesiredRemoteCapabilities();

    /**
     * @return web driver
     */
    public WebDriver getDriver() {
        return webDriver;
    }

    @Override
    public void close() {
        webDriver.quit();
    }

    public String getCurrentUrl(){
        return webDriver.getCurrentUrl();
    }

    protected Function<String, By> resolveLookup(Lookup lookup) {
        // A null lookup throws a NullPointerException at the switch; any constant other than the
        // four listed falls back to defaultLookup.
        switch (lookup) {
            case XPATH:
                return By::xpath;
            case ID:
                return By::id;
            case CLASSNAME:
                return By::className;
            case NAME:
                return By::name;
            default:
                return defaultLookup;
        }
    }

    public String getNodeHost() {
        return nodeHost;
    }

    public void setNodeHost(String nodeHost) {
        this.nodeHost = nodeHost;
    }
}
