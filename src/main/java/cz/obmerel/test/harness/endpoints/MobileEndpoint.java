/*
 * Wraps an Appium mobile connector per thread and forwards UI actions to it: clicks, typing,
 * scrolling, swipes, alerts, content checks, snapshots, page sources and video. Each thread gets
 * its own connector from the supplier the first time it uses the endpoint, so threads sharing one
 * endpoint instance never share a connector. getAndroid and getIos expose the platform-specific
 * connector and turn a wrong platform into UnsupportedPlatformException. Artifact file names
 * combine a prefix, a timestamp, the platform read through the connector's store, and the device
 * name.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.connectors.mobile.AppiumMobileConnector;
import cz.obmerel.test.harness.connectors.mobile.UnsupportedPlatformException;
import cz.obmerel.test.harness.connectors.mobile.android.AndroidConnector;
import cz.obmerel.test.harness.connectors.mobile.ios.IosConnector;
import cz.obmerel.test.harness.endpoints.smartbanka.MobilePlatform;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.Direction;
import cz.obmerel.test.harness.support.web.Clickable;
import cz.obmerel.test.harness.support.web.TextContainer;
import cz.obmerel.test.harness.support.web.Until;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class MobileEndpoint<T extends AppiumMobileConnector> implements Endpoint {

    /**
     * Each thread holds its own connector, created by the supplier on that thread's first get().
     */
    protected final ThreadLocal<T> connector;

    public MobileEndpoint(Supplier<T> connectorSupplier) {
        this.connector = ThreadLocal.withInitial(connectorSupplier);
    }

    /**
     * Casts the current thread's connector and reports ClassCastException as
     * UnsupportedPlatformException for ANDROID. The call creates a connector for the thread if it
     * has none yet.
     */
    public AndroidConnector getAndroid() {
        try {
            return (AndroidConnector) connector.get();
        } catch (ClassCastException e) {
            throw new UnsupportedPlatformException(MobilePlatform.ANDROID);
        }
    }

    public IosConnector getIos() {
        try {
            return (IosConnector) connector.get();
        } catch (ClassCastException e) {
            throw new UnsupportedPlatformException(MobilePlatform.IOS);
        }
    }

    public void click(Clickable clickable, MobileLookup mobileLookup) {
        connector.get().click(clickable.getPath(), mobileLookup);
    }

    public void acceptAlert(int timeout) {
        connector.get().acceptAlert(timeout);
    }

    public void dismissAlert(int timeout) {
        connector.get().dismissAlert(timeout);
    }

    public String getText(String path, MobileLookup mobileLookup) {
        return connector.get().getText(path, mobileLookup);
    }

    /**
     * Falls back to MobileLookup.DEFAULT.
     */
    public String getText(String path){
        return getText(path, MobileLookup.DEFAULT);
    }

    public void waitForElementsToLoad(int timeoutSeconds, MobileLookup mobileLookup, Until until, String... elementsToCheck) {
        connector.get().waitForElements(timeoutSeconds, mobileLookup, until, elementsToCheck);
    }

    /**
     * An interrupt just ends the sleep early; the exception is swallowed and not rethrown.
     */
    public void sleepSeconds(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Each direction maps to one connector scroll call. The default branch runs only for a
     * Direction constant not listed here.
     */
    public void scroll(Direction direction) {
        switch (direction) {
            case UP -> connector.get().scrollUp();
            case DOWN -> connector.get().scrollDown();
            case RIGHT -> connector.get().scrollRight();
            case LEFT -> connector.get().scrollLeft();
            default -> throw new HarnessException("unknown direction");
        }
    }

    /**
     * Calls the connector's scroll...Until method for the direction, passing the path and lookup.
     */
    public void scrollToElement(Direction direction, MobileLookup mobileLookup, String path) {
        switch (direction) {
            case UP -> connector.get().scrollUpUntil(path, mobileLookup);
            case DOWN -> connector.get().scrollDownUntil(path, mobileLookup);
            case RIGHT -> connector.get().scrollRightUntil(path, mobileLookup);
            case LEFT -> connector.get().scrollLeftUntil(path, mobileLookup);
            default -> throw new HarnessException("unknown direction");
        }
    }

    public void swipeViewLeft() {
        connector.get().swipeViewLeft();
    }

    public void swipeViewRight() {
        connector.get().swipeViewRight();
    }

    public void swipeFromToElement(String source, String target, MobileLookup mobileLookup) {
        connector.get().swipeFromToElement(source, target, mobileLookup);
    }

    public void type(TextContainer input, String text, boolean clear, MobileLookup mobileLookup) {
        connector.get().type(input, text, clear, mobileLookup);
    }

    /**
     * The shorter overloads clear the field first (clear = true), and the two-argument form also
     * uses MobileLookup.DEFAULT.
     */
    public void type(TextContainer input, String text, MobileLookup mobileLookup) {
        type(input, text, true, mobileLookup);
    }

    public void type(TextContainer input, String text) {
        type(input, text, true, MobileLookup.DEFAULT);
    }

    /**
     * The file name looks like prefix-dd-MM-yyyy/(HH.mm.ss)-platform-device.png.
     */
    public void takeSnapshot(String prefix) {
        connector.get().takeSnapshot(getFileName(prefix, ".png"));
    }

    public void saveSources(String viewName) {
        connector.get().saveSource(getFileName(viewName, ".xml"));
    }

    public void captureVideo(String prefix) {
        connector.get().captureVideo(getFileName(prefix, ".mp4"));
    }

    public void resetApp() {
        connector.get().resetApp();
    }

    public void checkElementContent(String id, String content, MobileLookup mobileLookup) {
        connector.get().elementsCheck().checkElementContent(id, content, mobileLookup);
    }

    public void checkElementContent(String id, String content) {
        connector.get().elementsCheck().checkElementContent(id, content, MobileLookup.DEFAULT);
    }

    public void checkElementPresent(String path, MobileLookup mobileLookup) {
        connector.get().elementsCheck().checkElementPresent(path, mobileLookup);
    }

    /**
     * Closes only the calling thread's connector. A thread that never used the endpoint gets one
     * created by the supplier just to be closed.
     */
    @Override
    public void close() {
        connector.get().close();
    }

    /**
     * A null prefix drops both the prefix and its dash, and a null suffix leaves the name without
     * an extension.
     */
    private String getFileName(String prefix, String suffix) {
        // The pattern puts a '/' between date and time, so the formatted name contains a path
        // separator.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy/(HH.mm.ss)");
        Date date = new Date(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix);
            sb.append("-");
        }
        sb.append(formatter.format(date));
        sb.append("-");
        sb.append(MobilePlatform.getMobilePlatformFromConfig(connector.get().getStore()));
        sb.append("-");
        sb.append(connector.get().getDeviceName());
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }


}
