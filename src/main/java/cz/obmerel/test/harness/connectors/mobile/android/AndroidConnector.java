/*
 * Connects tests to an Android device through an Appium server and drives the app under test
 * there. The constructor stores the device details in inherited fields, then initDriver opens an
 * AndroidDriver session, starts screen recording when enabled and hands the session to
 * launchExistingApp. An empty result at any stage ends in a HarnessException. Video capture,
 * reset, key presses and close all use that one driver. captureVideo and startRecording consult
 * the same checkVideoRecord setting, so a video is written only if recording was started.
 */
package cz.obmerel.test.harness.connectors.mobile.android;

import cz.obmerel.test.harness.connectors.mobile.AppiumMobileConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.nativekey.AndroidKey;
import io.appium.java_client.android.nativekey.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Platform;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.DesiredCapabilities;

public class AndroidConnector extends AppiumMobileConnector<AndroidDriver> {

    private final AndroidDriver driver;

    public AndroidConnector(Function<String, By> defaultLookup, StoreAccessor store,
                            String host, String deviceName, String udid, String appPackage, String appBinaryPath) {

        super(defaultLookup, store, host, appBinaryPath);
        // These inherited fields must be set before initDriver runs, because startDriver reads
        // deviceName and udid and resetApp later uses bundleId.
        this.deviceName = deviceName;
        this.udid = udid;
        this.bundleId = appPackage;

        this.driver = initDriver();
    }

    @Override
    protected AndroidDriver getDriver() {
        return driver;
    }

    private AndroidDriver initDriver() {
        // The driver is kept only if the host is set, the session starts and launchExistingApp
        // returns a value. A null host gives an empty Optional without contacting Appium, and that
        // or an empty launch result ends in the "App was not started" exception. The stream holds
        // one candidate, so its result is that of launchExistingApp.
        return startDriver()
                .map(this::startRecording)
                .flatMap(android -> Stream
                        .<Supplier<Optional<AndroidDriver>>>of(
                                () -> this.launchExistingApp(android)
                        )
                        .map(Supplier::get)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                ).orElseThrow(() -> new HarnessException("App was not started"));
    }

    private Optional<AndroidDriver> startDriver() {
        return Optional.ofNullable(host).map(host -> {
            DesiredCapabilities capabilities = new DesiredCapabilities();

            mobileLanguage(capabilities, "US", "CZ");
            setDesiredCapabilities(Platform.ANDROID, deviceName, udid, getUiAutomator(), capabilities);

            try {
                return new AndroidDriver(new URL(host), capabilities);
            } catch (MalformedURLException e) {
                throw new HarnessException(String.format("Appium connection to ANDROID device is invalid: %s", host), e);
            } catch (WebDriverException e) {
                // A ConnectException as the cause means nothing answered at the host, so the
                // message points at the Appium server; any other start failure gets the generic
                // message.
                if (e.getCause() instanceof ConnectException) {
                    throw new HarnessException(String.format("Cannot connect to Appium on %s. Is your Appium Desktop running?", host), e);

                } else {
                    throw new HarnessException("Android driver didn't start, please check the connect to server", e);
                }
            }
        });
    }

    @Override
    public void captureVideo(String videoFileName) {
        if (!checkVideoRecord()) {
            return;
        }
        // Videos go under appium.video.path, with target/videos as the default; for example,
        // videoFileName run1.mp4 is written to target/videos/run1.mp4, and FileUtils creates any
        // missing folders.
        String videoPath = store.getConfig("appium.video.path", "target/videos");
        File file = Paths.get(videoPath, videoFileName).toFile();

        try {
            // stopRecordingScreen ends the recording begun in startRecording and returns it as
            // Base64 text, which is decoded to raw bytes before writing.
            FileUtils.writeByteArrayToFile(file, Base64.getDecoder().decode(driver.stopRecordingScreen()));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + videoFileName + " to " + videoPath, e);
        }
    }

    @Override
    public void resetApp() {
        driver.resetApp();
        driver.activateApp(bundleId);
    }

    @Override
    public void close() {
        driver.quit();
    }

    public void hideAndroidKeyboard() {
        driver.hideKeyboard();
    }

    private AndroidDriver startRecording(AndroidDriver driver) {
        if (checkVideoRecord()) {
            driver.startRecordingScreen();
        }

        return driver;
    }

    private String getUiAutomator() {
        // parseBoolean is true only for "true" in any letter case; any other value, including the
        // default, makes this return null.
        boolean uiAutomator = Boolean.parseBoolean(store.getConfig("appium.android.uiAutomator", "false"));
        return uiAutomator ? "UIAutomator2" : null;
    }

    public void pressAndroidKeys(AndroidKey... keys) {
        Arrays.stream(keys).forEach(key -> getDriver().pressKey(new KeyEvent(key)));
    }
}
