/*
 * Abstract base for Appium test connectors: subclasses supply the driver and the video, reset and
 * close actions, while this class builds capabilities, finds elements, waits, performs gestures
 * and writes artifacts. Every element lookup goes through resolveMobileLookup, which rewrites
 * Android paths and then maps the MobileLookup kind to a By locator. Click, text and typing
 * actions first poll until that locator matches. Gestures are computed as fractions of the window
 * size and sent as one-finger pointer sequences through doScroll. Settings such as language, video
 * recording and output folders are read from the shared store.
 */
package cz.obmerel.test.harness.connectors.mobile;

import cz.obmerel.test.harness.connectors.Connector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.smartbanka.MobilePlatform;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.web.TextContainer;
import cz.obmerel.test.harness.support.web.Until;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.AppiumDriver;
import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.MobileBy;
import io.appium.java_client.touch.offset.PointOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Platform;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;

public abstract class AppiumMobileConnector<A extends AppiumDriver> implements Connector {

	private static final Logger logger = LogManager.getLogger(AppiumMobileConnector.class);
	/**
	 * Seconds the lazy-element wait polls before failing; the same number is quoted in its timeout
	 * message.
	 */
	private static final int LAZY_ELEMENT_RENDER_TIMEOUT = 5;

	/**
	 * These fields are not assigned in this class; bundleId is read by Android ID lookups to build
	 * the resource id prefix.
	 */
	protected String deviceName, udid, bundleId, appBinaryPath, host;

	protected final StoreAccessor store;
	/**
	 * Locator factory used for any lookup kind that resolveLookup does not map explicitly.
	 */
	private final Function<String, By> defaultLookup;

	protected abstract A getDriver();

	public AppiumMobileConnector(Function<String, By> defaultLookup, StoreAccessor store, String host, String appBinaryPath) {
		this.store = store;
		this.host = host;
		this.defaultLookup = defaultLookup;
		this.appBinaryPath = appBinaryPath;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public StoreAccessor getStore() {
		return store;
	}

	protected void setDesiredCapabilities(Platform platformName, String deviceName, String udid, String automationName,
																				DesiredCapabilities capabilities) {
		capabilities.setCapability("platformName", platformName);
		capabilities.setCapability("deviceName", deviceName);
		// udid and automationName are optional: a null value leaves the capability unset instead
		// of writing null.
		Optional.ofNullable(udid).ifPresent(u -> capabilities.setCapability("udid", u));
		Optional.ofNullable(automationName).ifPresent(a -> capabilities.setCapability("automationName", a));
	}

	protected Optional<A> launchExistingApp(A driver) {
		// Optional.of throws on a null driver, so this never yields an empty Optional; subclasses
		// can override it to decide otherwise.
		return Optional.of(driver);
	}

	/**
	 * The cast fails at runtime if the driver does not implement InteractsWithApps.
	 */
	private void installApp(String path, A driver) {
		((InteractsWithApps) driver).installApp(path);
	}

	protected void mobileLanguage(DesiredCapabilities capabilities, String ENPlatformLocale,
																String CZPlatformLocale) {
		// Defaults to cs when appium.language is unset; any value other than en or cs throws a
		// HarnessException, and the locale is taken from the caller's platform-specific argument.
		String languageKey = store.getConfig("appium.language", "cs");
		switch (languageKey) {
			case "en":
				capabilities.setCapability("language", "en");
				capabilities.setCapability("locale", ENPlatformLocale);
				break;

			case "cs":
				capabilities.setCapability("language", "cs");
				capabilities.setCapability("locale", CZPlatformLocale);
				break;

			default:
				throw
						new HarnessException("Please, define the appium.language parameter. Available language is cs or en");
		}
	}

	public void click(String path, MobileLookup mobileLookup) {
		waitForLazyElement(path, mobileLookup).click();
	}

	public abstract void captureVideo(String fileName);

	public abstract void resetApp();

	@Override
	public abstract void close();

	protected Boolean checkVideoRecord() {
		// Only the value true, ignoring case, enables recording; a missing setting gives false.
		return Boolean.parseBoolean(store.getConfig("appium.video.record", "false"));
	}

	protected WebElement waitForLazyElement(String path, MobileLookup mobileLookup) {
		// The wait guarantees at least one match, and findElement then returns the first one, so
		// when there are several matches the action targets the first.
		doWaitForLazyElement(path, mobileLookup);

		return getDriver().findElement(resolveMobileLookup(mobileLookup, path));
	}

	List<WebElement> waitForLazyElements(String path, MobileLookup mobileLookup) {
		// Package-private for WebElementsCheck; it returns every match once at least one exists.
		doWaitForLazyElement(path, mobileLookup);

		return getDriver().findElements(resolveMobileLookup(mobileLookup, path));
	}

	private void doWaitForLazyElement(String path, MobileLookup mobileLookup) {
		// Polls every 300 ms for up to 5 s, roughly 16 attempts, and treats missing or stale
		// elements as not yet rendered; on timeout FluentWait throws a TimeoutException whose
		// message includes the path.
		new FluentWait<>(getDriver())
																 .withTimeout(Duration.ofSeconds(LAZY_ELEMENT_RENDER_TIMEOUT))
																 .pollingEvery(Duration.ofMillis(300))
																 .ignoring(NoSuchElementException.class)
																 .ignoring(StaleElementReferenceException.class)
																 .withMessage("Element/s not found within " + LAZY_ELEMENT_RENDER_TIMEOUT + " seconds timeout. If this error occurs, you might want to consider" +
																							" using explicit @AndroidWait or @IosWait annotation. " + path)
																 .until(driver -> !driver.findElements(resolveMobileLookup(mobileLookup, path)).isEmpty());
	}

	private Alert waitForAlert(int timeout) {
		// alertIsPresent yields null while no alert exists, which FluentWait treats as not yet
		// satisfied, so the wait returns the Alert itself once it appears.
		return new FluentWait<>(getDriver())
																	 .withTimeout(Duration.ofSeconds(timeout))
																	 .pollingEvery(Duration.ofMillis(300))
																	 .withMessage("Alert is not present after " + timeout + " seconds timeout.")
																	 .until(driver -> ExpectedConditions.alertIsPresent().apply(getDriver()));
	}

	public void acceptAlert(int timeout) {
		waitForAlert(timeout).accept();
	}

	public void dismissAlert(int timeout) {
		waitForAlert(timeout).dismiss();
	}

	public String getText(String path, MobileLookup mobileLookup) {
		return waitForLazyElement(path, mobileLookup).getText();
	}

	public void waitForElements(int timeoutSeconds, MobileLookup mobileLookup, Until until, String... elementsToCheck) {
		// Each until call restarts the timer, so the timeout applies per path and n paths can take
		// up to n times timeoutSeconds; paths are checked in order and the first failure stops the
		// rest.
		WebDriverWait wait = new WebDriverWait(getDriver(), Duration.ofSeconds(timeoutSeconds));
		Arrays.stream(elementsToCheck).forEach(path ->
																					 wait.until(resolveUntil(until).apply(resolveMobileLookup(mobileLookup, path))));
	}

	public void scrollRight() {
		horizontalScroll(0.2, 0.8, 0.5);
	}

	public void scrollLeft() {
		horizontalScroll(0.8, 0.2, 0.5);
	}

	public void swipeViewLeft() {
		horizontalScroll(0.9, 0.02, 0.88);
	}

	public void swipeViewRight() {
		horizontalScroll(0.02, 0.9, 0.88);
	}

	private void horizontalScroll(double startPercentage, double endPercentage, double anchorPercentage) {
		// Example for a 1080x2400 window with scrollRight: y = 1200, and the finger moves from x =
		// 216 to x = 864; the int casts truncate fractions.
		Dimension size = getDriver().manage().window().getSize();
		int anchor = (int) (size.height * anchorPercentage);
		int startPoint = (int) (size.width * startPercentage);
		int endPoint = (int) (size.width * endPercentage);
		doScroll(PointOption.point(startPoint, anchor), PointOption.point(endPoint, anchor));
	}

	public void scrollDown() {
		verticalScroll(0.5, 0.2);
	}

	public void scrollUp() {
		verticalScroll(0.2, 0.5);
	}

	public void scrollLeftUntil(String path, MobileLookup mobileLookup) {
		doScrollUntil(path, mobileLookup, this::scrollLeft);
	}

	public void scrollRightUntil(String path, MobileLookup mobileLookup) {
		doScrollUntil(path, mobileLookup, this::scrollRight);
	}

	public void scrollDownUntil(String path, MobileLookup mobileLookup) {
		doScrollUntil(path, mobileLookup, this::scrollDown);
	}

	public void scrollUpUntil(String path, MobileLookup mobileLookup) {
		doScrollUntil(path, mobileLookup, this::scrollUp);
	}

	/**
	 * Swipes from the centre of the source element to the centre of the target element.
	 */
	public void swipeFromToElement(String source, String target, MobileLookup mobileLookup) {
		// Both elements are awaited first, source then target, and the swipe runs between their
		// current centres.
		doScroll(center(waitForLazyElement(source, mobileLookup)), center(waitForLazyElement(target, mobileLookup)));
	}

	private PointOption center(WebElement element) {
		Rectangle rect = element.getRect();
		// Integer division rounds down: a rect at x = 100 with width 51 gives x = 125.
		return PointOption.point(rect.getX() + rect.getWidth() / 2, rect.getY() + rect.getHeight() / 2);
	}

	private void doScrollUntil(String path, MobileLookup mobileLookup, Runnable scroll) {
		// Stream.generate is infinite and limit caps it at 10. peek performs each swipe before
		// filter checks for the element, and findFirst stops at the first hit. A swipe is always
		// made before the first check, even when the element is already on screen.
		Stream.generate(() -> scroll)
					.limit(10)
					.peek(Runnable::run)
					.filter(r -> CollectionUtils.isNotEmpty(getDriver().findElements(resolveMobileLookup(mobileLookup, path))))
					.findFirst()
					.orElseThrow(() -> new HarnessException(String.format("Element '%s' not present after 10 swipes", path)));
	}

	private void verticalScroll(double startPercentage, double endPercentage) {
		Dimension size = getDriver().manage().window().getSize();
		// Vertical gestures run along a line at 30% of the width; scrollDown on a window 2400 high
		// moves the finger from y = 1200 up to y = 480.
		int anchor = (int) (size.width * 0.3);
		int startPoint = (int) (size.height * startPercentage);
		int endPoint = (int) (size.height * endPercentage);
		doScroll(PointOption.point(anchor, startPoint), PointOption.point(anchor, endPoint));
	}

	/**
	 * A one-finger touch gesture: down at the start point, a move to the end point, then up.
	 */
	private void doScroll(PointOption from, PointOption to) {
		// PointOption.build gives a map with x and y entries, which are unboxed to ints for the
		// pointer actions; the move to the start is instant and the drag lasts 600 ms.
		Map<String, Object> start = from.build();
		Map<String, Object> end = to.build();
		PointerInput finger = new PointerInput(PointerInput.Kind.TOUCH, "finger");
		Sequence swipe = new Sequence(finger, 0)
				.addAction(finger.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), (int) start.get("x"), (int) start.get("y")))
				.addAction(finger.createPointerDown(PointerInput.MouseButton.LEFT.asArg()))
				.addAction(finger.createPointerMove(Duration.ofMillis(600), PointerInput.Origin.viewport(), (int) end.get("x"), (int) end.get("y")))
				.addAction(finger.createPointerUp(PointerInput.MouseButton.LEFT.asArg()));
		getDriver().perform(List.of(swipe));
	}

	public void takeSnapshot(String snapshotFileName) {
		// The file name is resolved under the configured folder. commons-io creates missing parent
		// folders and overwrites an existing file, and an IO failure becomes an
		// IllegalStateException.
		String snapshotsPath = store.getConfig("appium.snapshots.path", "target/screenshots");
		File file = Paths.get(snapshotsPath, snapshotFileName).toFile();

		try {
			FileUtils.writeByteArrayToFile(file, getDriver().getScreenshotAs(OutputType.BYTES));
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write " + snapshotFileName + " to " + snapshotsPath, e);
		}
	}

	public void saveSource(String sourceFileName) {
		String sourcesPath = store.getConfig("appium.view.sources.path", "target/sources");
		File file = Paths.get(sourcesPath, sourceFileName).toFile();

		try {
			// getBytes uses the platform default charset, so non-ASCII page source is encoded with
			// whatever charset the JVM runs with.
			FileUtils.writeByteArrayToFile(file, getDriver().getPageSource().getBytes());
		} catch (IOException e) {
			throw new IllegalStateException("Unable to write " + sourceFileName + " to " + sourcesPath, e);
		}
	}

	public void type(TextContainer input, String text, boolean clear, MobileLookup mobileLookup) {
		// Clearing and typing each run their own wait and lookup, so the element is found twice
		// when clear is true.
		if (clear) clearInput(input, mobileLookup);
		waitForLazyElement(input.getPath(), mobileLookup).sendKeys(text);
	}

	private void clearInput(TextContainer input, MobileLookup mobileLookup) {
		waitForLazyElement(input.getPath(), mobileLookup).clear();
	}

	public WebElementsCheck elementsCheck() {
		// A new checker is created on each call; it holds only this connector.
		return new WebElementsCheck(this);
	}

	private By resolveMobileLookup(MobileLookup mobileLookup, String path) {
		// On Android the path is rewritten before mapping: ANDROID_TEXT wraps it in a UiSelector
		// textContains expression, and ID prefixes it with the bundle id, so path login with
		// bundle pkg becomes pkg:id/login. On other platforms the path is used unchanged.
		if (MobilePlatform.isAndroid(getStore())) {
			path = mobileLookup.equals(MobileLookup.ANDROID_TEXT) ? "new UiSelector().textContains(\"" + path + "\")" : path;
			path = mobileLookup.equals(MobileLookup.ID) ? bundleId + ":id/" + path : path;
		}

		return resolveLookup(mobileLookup).apply(path);
	}

	private Function<String, By> resolveLookup(MobileLookup mobileLookup) {
		// XPATH, ID, IOS_NAME and ANDROID_TEXT map to fixed locators; any other kind uses the
		// defaultLookup given to the constructor.
		switch (mobileLookup) {
			case XPATH:
				return By::xpath;
			case ID:
				return AppiumBy::id;
			case IOS_NAME:
				return AppiumBy::name;
			case ANDROID_TEXT:
				return MobileBy::AndroidUIAutomator;
			default:
				return defaultLookup;
		}
	}

	private Function<By, ExpectedCondition<?>> resolveUntil(Until until) {
		// Any Until value other than VISIBLE, PRESENT_IN_DOM and GONE falls back to presence, the
		// same as PRESENT_IN_DOM.
		switch (until) {
			case VISIBLE:
				return ExpectedConditions::visibilityOfElementLocated;
			case PRESENT_IN_DOM:
				return ExpectedConditions::presenceOfElementLocated;
			case GONE:
				return ExpectedConditions::invisibilityOfElementLocated;
			default:
				return ExpectedConditions::presenceOfElementLocated;
		}
	}
}
