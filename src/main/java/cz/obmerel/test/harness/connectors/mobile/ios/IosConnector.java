/*
 * Connects tests to an iOS device through an Appium server using the XCuiTest automation. The
 * constructor fills the inherited device fields, then initDriver starts an IOSDriver, begins
 * screen recording when enabled and passes the session to launchExistingApp. It throws a
 * HarnessException if any step yields nothing. The other methods reuse that one driver to reset or
 * close the app, save the video, hide the keyboard, and press keys or scroll through Appium
 * "mobile:" scripts.
 */
package cz.obmerel.test.harness.connectors.mobile.ios;

import cz.obmerel.test.harness.connectors.mobile.AppiumMobileConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.MobileLookup;

import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.DesiredCapabilities;

public class IosConnector extends AppiumMobileConnector<IOSDriver> {

    private IOSDriver iosDriver;

    public IosConnector(Function<String, By> defaultLookup, StoreAccessor store,
                        String host, String deviceName, String udid, String bundleId, String appBinaryPath) {

        super(defaultLookup, store, host, appBinaryPath);

        // These must be assigned before initDriver, since startDriver reads udid, deviceName and
        // bundleId.
        this.udid = udid;
        this.bundleId = bundleId;
        this.deviceName = deviceName;
        this.iosDriver = initDriver();
    }

    @Override
    protected IOSDriver getDriver() {
        return iosDriver;
    }

    private IOSDriver initDriver() {
        // A null host gives an empty Optional, and an empty result from launchExistingApp also
        // drops the driver; both end in the "App was not started" exception.
        return startDriver()
                .map(this::startRecording)
                .flatMap(ios -> Stream
                        .<Supplier<Optional<IOSDriver>>>of(
                                () -> this.launchExistingApp(ios)
                        )
                        .map(Supplier::get)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                ).orElseThrow(() -> new HarnessException("App was not started"));
    }

    private Optional<IOSDriver> startDriver() {
        return Optional.ofNullable(host).map(host -> {
            DesiredCapabilities capabilities = new DesiredCapabilities();

            setDesiredCapabilities(Platform.IOS, deviceName, udid, "XCuiTest", capabilities);
            mobileLanguage(capabilities, "en_US", "cs_CZ");

            // The bundleId capability tells Appium which installed app the session opens.
            capabilities.setCapability("bundleId", bundleId);

            try {
                return new IOSDriver(new URL(host), capabilities);
            } catch (MalformedURLException e) {
                throw new HarnessException(String.format("Appium connection to IOS device is invalid: %s", host), e);
            } catch (WebDriverException e) {
                // A ConnectException cause means nothing answered at the host URL; other start
                // failures get the generic message.
                if (e.getCause() instanceof ConnectException) {
                    throw new HarnessException(String.format("Cannot connect to Appium on %s. Is your Appium Desktop running?", host), e);
                }

                throw new HarnessException("Ios driver didn't start, please check the connect to server", e);
            }
        });
    }

    @Override
    public void captureVideo(String videoFileName) {
        if (!checkVideoRecord()) {
            return;
        }
        // The file goes under appium.video.path (default target/videos), so the name demo.mp4
        // gives target/videos/demo.mp4. The Base64 text from stopRecordingScreen is decoded to
        // bytes before writing.
        String videoPath = store.getConfig("appium.video.path", "target/videos");
        File file = Paths.get(videoPath, videoFileName).toFile();

        try {
            FileUtils.writeByteArrayToFile(file, Base64.getDecoder().decode(iosDriver.stopRecordingScreen()));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + videoFileName + " to " + videoPath, e);
        }
    }

    private IOSDriver startRecording(IOSDriver driver) {
        if (checkVideoRecord()) {
            driver.startRecordingScreen();
        }

        return driver;
    }

    @Override
    public void resetApp() {
        // Order matters: the app is removed, the build at appBinaryPath is installed again, and
        // only then can the bundle be activated.
        iosDriver.removeApp(bundleId);
        iosDriver.installApp(appBinaryPath);
        iosDriver.activateApp(bundleId);
    }

    @Override
    public void close() {
        iosDriver.closeApp();
    }

    public void hideIosKeyboard(HideIosKeyboardButton hideIosKeyboardButton) {
        // Taps the element whose ID equals the button label; for example, DONE clicks the element
        // with ID Done.
        click(hideIosKeyboardButton.getValue(), MobileLookup.ID);
    }

    /**
     * Types the keys one after another on the keyboard shown, e.g. a character or the return key
     * ("\n").
     */
    public void pressIosKeys(String... keys) {
        // List.of and Map.of reject nulls, so a null key or a null array throws
        // NullPointerException before anything is sent.
        getDriver().executeScript("mobile: keys", Map.of("keys", List.of(keys)));
    }

    public void executeScrollScript(String name, String direction) {
        Map<String, Object> args = new HashMap<>();
        args.put("direction", direction);
        args.put("name", name);

        // The scroll runs only if the driver implements JavascriptExecutor, otherwise the call
        // does nothing; Optional.of throws if the driver is null.
        Optional.of(getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .ifPresent(executor -> {
                    try {
                        // "mobile: scroll" gets the element name and a direction; a missing
                        // element is reported as a HarnessException that names it.
                        executor.executeScript("mobile: scroll", args);
                    } catch (NoSuchElementException e) {
                        throw new HarnessException("Element " + name + " is not present");
                    }

                });
    }
}
