/*
 * Runs Android and iOS mobile flows through the harness against two StubServer instances, each
 * started with its own app description, and then checks what each stub recorded. That record holds
 * the session capabilities and events such as typing, swipes, alert answers and screen recording.
 * A flow is an interface whose methods carry Android or iOS annotations.
 * Builders.newMobileFlowBuilder turns it into a working object, and a method's return type is the
 * flow for the screen that follows. The error scenarios check failure messages, screenshots and
 * page sources written under target/mobile, and rejected platform and language settings.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.smartbanka.SbEndpoint;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.android.AndroidCheckElementContent;
import cz.obmerel.test.harness.support.mobile.android.AndroidClick;
import cz.obmerel.test.harness.support.mobile.android.AndroidGetElementContent;
import cz.obmerel.test.harness.support.mobile.android.AndroidScroll;
import cz.obmerel.test.harness.support.mobile.android.AndroidSelect;
import cz.obmerel.test.harness.support.mobile.android.AndroidTypeInto;
import cz.obmerel.test.harness.support.mobile.android.AndroidWait;
import cz.obmerel.test.harness.support.mobile.ios.IosCheckElementContent;
import cz.obmerel.test.harness.support.mobile.ios.IosClick;
import cz.obmerel.test.harness.support.mobile.ios.IosGetElementContent;
import cz.obmerel.test.harness.support.mobile.ios.IosScroll;
import cz.obmerel.test.harness.support.mobile.ios.IosSelect;
import cz.obmerel.test.harness.support.mobile.ios.IosTypeInto;
import cz.obmerel.test.harness.support.mobile.ios.IosWait;
import cz.obmerel.test.harness.support.mobile.share.Builders;
import cz.obmerel.test.harness.support.mobile.share.Direction;
import cz.obmerel.test.harness.support.mobile.share.MobileFlow;
import cz.obmerel.test.harness.support.web.Until;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

/**
 * Runs the mobile flows against the Appium stand-in, one for an Android and one for an iOS app.
 */
class MobileTest {

    /**
     * Started once for the class in startAppium and closed in stopAppium.
     */
    private static StubServer android;
    private static StubServer ios;

    @BeforeAll
    static void startAppium() throws Exception {
        // Both stubs run the same source; only the app description file differs.
        android = new StubServer("appium/AppiumStub.java", "src/test/resources/mobile/android-app.xml");
        ios = new StubServer("appium/AppiumStub.java", "src/test/resources/mobile/ios-app.xml");
    }

    @AfterAll
    static void stopAppium() {
        android.close();
        ios.close();
    }

    /**
     * Both stub URLs are passed on every run, and the platform value decides which one the
     * scenario uses, as each test reads back only the matching stub.
     */
    private static EngineExecutionResults run(Class<?> scenario, String platform, String language, String record) {
        return Scenarios.run(scenario, "mobile.properties", Map.of("mobile.test.platform", platform, "mobile.test.language", language,
                "mobile.test.record", record, "mobile.test.android", android.url(), "mobile.test.ios", ios.url()));
    }

    /**
     * The stub's /stub/state JSON, unwrapped from its "value" field.
     */
    private static JsonNode state(StubServer appium) throws Exception {
        return new ObjectMapper().readTree(appium.read("/stub/state")).get("value");
    }

    /**
     * Counts the events with this event name and, unless detail is null, this exact detail. For
     * example, the name "recording" with detail "stop" counts only stopped recordings.
     */
    private static long count(JsonNode state, String event, String detail) {
        return Stream.of(state.get("events")).flatMap(e -> Stream.iterate(0, i -> i + 1).limit(e.size()).map(e::get))
                .filter(e -> e.get("event").asText().equals(event) && (detail == null || e.get("detail").asText().equals(detail))).count();
    }

    /**
     * After a reset the app shows its first screen again, without the text typed before.
     */
    static void assertResetToLogin(SbEndpoint app) {
        app.resetApp();
        assertEquals("Smart bank", app.getText("title"));
        assertEquals("", app.getText("username"));
    }

    @Test
    void androidFlowRunsOnTheDevice() throws Exception {
        run(AndroidScenario.class, "android", "en", "true").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        JsonNode state = state(android);
        // The last session is this run's, because the stub is shared with earlier runs in the
        // class.
        JsonNode caps = state.get("sessions").get(state.get("sessions").size() - 1);
        assertEquals("Pixel 7", caps.get("appium:deviceName").asText());
        assertEquals("emulator-5554", caps.get("appium:udid").asText());
        assertEquals("UIAutomator2", caps.get("appium:automationName").asText());
        // With language "en", the Android session gets locale "US".
        assertEquals("US", caps.get("appium:locale").asText());
        // The typed user comes from retypeUser("jana"), and typing is followed by hiding the
        // keyboard.
        assertTrue(count(state, "type", "username=jana") > 0 && count(state, "hideKeyboard", null) > 0);
        assertEquals(1, count(state, "swipe", "540,550->540,350"));
        // The two logout clicks open the same alert; the first is dismissed and the second
        // accepted.
        assertEquals(1, count(state, "dismiss", "Log out now?"));
        assertEquals(1, count(state, "accept", "Log out now?"));
        // With record "true", the recording is stopped once and a video whose name ends in the
        // platform and device name is written.
        assertEquals(1, count(state, "recording", "stop"));
        assertTrue(Files.walk(Path.of("target/mobile/videos")).anyMatch(p -> p.toString().endsWith("-ANDROID-Pixel 7.mp4")));
    }

    @Test
    void iosFlowRunsOnTheDevice() throws Exception {
        run(IosScenario.class, "ios", "cs", "false").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        JsonNode state = state(ios);
        JsonNode caps = state.get("sessions").get(state.get("sessions").size() - 1);
        assertEquals("XCuiTest", caps.get("appium:automationName").asText());
        // With language "cs", the iOS session gets locale "cs_CZ".
        assertEquals("cs_CZ", caps.get("appium:locale").asText());
        assertEquals("cz.example.bank", caps.get("appium:bundleId").asText());
        assertTrue(count(state, "click", "Done") > 0);
        // The newline key comes from pressIosKeys("\n").
        assertTrue(count(state, "key", "\n") > 0);
        // With record "false", no recording events happen at all.
        assertEquals(0, count(state, "recording", null));
        assertTrue(count(state, "close", null) > 0);
    }

    @Test
    void mobileFailuresAreReportedWithSnapshotAndSource() throws Exception {
        // Each failing case gives its own message: a 5 second element wait, a 10 swipe scroll
        // limit, the inherited balance wait and a 1 second alert wait.
        EngineExecutionResults results = run(MobileErrorScenario.class, "android", "cs", "false");
        results.testEvents().assertThatEvents()
                .haveExactly(1, event(test("elementNeverFound"), finishedWithFailure(message(m -> m.contains("Element/s not found within 5 seconds timeout")))))
                .haveExactly(1, event(test("scrollLimitReached"), finishedWithFailure(message(m -> m.contains("Element 'nowhere' not present after 10 swipes")))))
                .haveExactly(1, event(test("parentWaitApplies"), finishedWithFailure(message(m -> m.contains("balance")))))
                .haveExactly(1, event(test("noAlertOpen"), finishedWithFailure(message(m -> m.contains("Alert is not present after 1 seconds timeout.")))));
        // A screenshot and a page source named after the failing test are written for the element
        // that was never found.
        assertTrue(Files.walk(Path.of("target/mobile/screenshots")).anyMatch(p -> p.toString().contains("elementNeverFound") && p.toString().endsWith(".png")));
        assertTrue(Files.walk(Path.of("target/mobile/sources")).anyMatch(p -> p.toString().contains("elementNeverFound") && p.toString().endsWith(".xml")));

        // A platform other than android or ios, and a language other than cs or en, fail when
        // connecting.
        run(MobileConfigScenario.class, "windows", "cs", "false").testEvents().assertThatEvents().haveExactly(1,
                event(finishedWithFailure(message(m -> m.contains("You need to define mobile.platform in config file")))));
        run(MobileConfigScenario.class, "android", "de", "false").testEvents().assertThatEvents().haveExactly(1,
                event(finishedWithFailure(message(m -> m.contains("Available language is cs or en")))));
    }
}

/**
 * The wait on the interface runs when the builder creates the flow, so the flow starts only once
 * "title" is found.
 */
@AndroidWait("title")
interface AndroidLogin extends MobileFlow<AndroidLogin> {
    /**
     * The two annotations pair with the two parameters in order: user goes to username and pin
     * goes to pin.
     */
    @AndroidTypeInto("username")
    @AndroidTypeInto("pin")
    AndroidLogin fill(String user, String pin);

    /**
     * clear = true empties the field first, so after fill("petr", ...) the field holds only
     * "jana".
     */
    @AndroidTypeInto(value = "username", clear = true)
    AndroidLogin retypeUser(String user);

    /**
     * Clicks by XPath, then waits until balance is visible; the return type makes the next calls
     * run on AndroidHome.
     */
    @AndroidClick(value = "//android.widget.Button[@text='Log in']", by = MobileLookup.XPATH,
            andWait = @AndroidWait(value = "balance", until = Until.VISIBLE))
    AndroidHome logIn();
}

/**
 * Generic parent whose 2 second balance wait also applies to any flow that extends it, such as
 * AndroidHome.
 */
@AndroidWait(value = "balance", waitSecondsForElement = 2)
interface AccountScreen<A extends MobileFlow<A>> extends MobileFlow<A> {
}

interface AndroidHome extends AccountScreen<AndroidHome> {
    /**
     * Fails the test unless the balance element's content equals expected.
     */
    @AndroidCheckElementContent("balance")
    AndroidHome checkBalance(String expected);

    @AndroidGetElementContent("currency")
    String currency();

    /**
     * Scrolls down through the choices until the given currency is found and selects it.
     */
    @AndroidSelect(value = "currency", scrollToValue = Direction.DOWN)
    AndroidHome chooseCurrency(String currency);

    /**
     * Swipes down until terms is present, clicks it, and continues on AndroidTerms.
     */
    @AndroidScroll(direction = Direction.DOWN, untilElementPresent = "terms", andClick = true)
    AndroidTerms openTerms();
}

interface AndroidTerms extends MobileFlow<AndroidTerms> {
    @AndroidGetElementContent("title")
    String title();

    /**
     * No "missing" element exists, so the click fails after the element wait; used only by
     * MobileErrorScenario.
     */
    @AndroidClick("missing")
    AndroidTerms clickMissing();

    /**
     * "nowhere" never appears, so the scroll stops at its swipe limit and fails.
     */
    @AndroidScroll(direction = Direction.DOWN, untilElementPresent = "nowhere")
    AndroidTerms scrollToNowhere();
}

@IosWait("title")
interface IosLogin extends MobileFlow<IosLogin> {
    @IosTypeInto("username")
    @IosTypeInto("pin")
    IosLogin fill(String user, String pin);

    @IosTypeInto(value = "username", clear = true)
    IosLogin retypeUser(String user);

    @IosClick(value = "//XCUIElementTypeButton[@name='login']", by = MobileLookup.XPATH,
            andWait = @IosWait(value = "balance", until = Until.VISIBLE))
    IosHome logIn();
}

interface IosHome extends MobileFlow<IosHome> {
    @IosCheckElementContent("balance")
    IosHome checkBalance(String expected);

    @IosGetElementContent("currency")
    String currency();

    /**
     * Same as the Android select, with jsScroll also set.
     */
    @IosSelect(value = "currency", scrollToValue = Direction.DOWN, jsScroll = true)
    IosHome chooseCurrency(String currency);

    @IosScroll(direction = Direction.DOWN, untilElementPresent = "terms", andClick = true)
    IosTerms openTerms();
}

/**
 * Also extends StoreAccessor, so the flow can read config directly, as terms.getConfig does in
 * IosScenario.
 */
interface IosTerms extends MobileFlow<IosTerms>, StoreAccessor {
    @IosGetElementContent("title")
    String title();
}

@TestScenario
class AndroidScenario {
    @TestCase
    void logsInChoosesCurrencyAndOpensTerms(ScenarioContext harness) {
        SbEndpoint app = harness.getEndpoint(SbEndpoint.class);
        AndroidLogin login = Builders.newMobileFlowBuilder(AndroidLogin.class, app, harness).fill("petr", "1234").retypeUser("jana");
        assertEquals("jana", app.getText("username"));
        AndroidHome home = login.logIn().checkBalance("1 000");
        // flows answer equals, hashCode and toString without running any flow step
        assertEquals(2, Set.of(login, home).size());
        assertTrue(login.toString().startsWith(AndroidLogin.class.getName()));
        // The locator is given as a lambda returning "logout"; each click opens the logout alert
        // answered next.
        app.click(() -> "logout", MobileLookup.DEFAULT);
        app.dismissAlert(2);
        app.click(() -> "logout", MobileLookup.DEFAULT);
        app.acceptAlert(2);
        assertEquals("CZK", home.currency());
        assertEquals("EUR", home.chooseCurrency("EUR").currency());
        app.swipeFromToElement("currency", "balance", MobileLookup.DEFAULT);
        assertEquals("Terms", home.openTerms().title());
        // BACK leaves the terms screen and returns to the Accounts screen.
        app.getAndroid().pressAndroidKeys(io.appium.java_client.android.nativekey.AndroidKey.BACK);
        assertEquals("Accounts", app.getText("title"));
        MobileTest.assertResetToLogin(app);
    }
}

@TestScenario
class IosScenario {
    @TestCase
    void logsInChoosesCurrencyAndOpensTerms(ScenarioContext harness) {
        SbEndpoint app = harness.getEndpoint(SbEndpoint.class);
        IosLogin login = Builders.newMobileFlowBuilder(IosLogin.class, app, harness).fill("petr", "1234").retypeUser("jana");
        assertEquals("jana", app.getText("username"));
        IosHome home = login.logIn().checkBalance("1 000");
        assertEquals("CZK", home.currency());
        assertEquals("EUR", home.chooseCurrency("EUR").currency());
        app.getIos().pressIosKeys("\n");
        IosTerms terms = home.openTerms();
        assertEquals("Terms", terms.title());
        // mobile.platform holds the "ios" value passed to the run as mobile.test.platform.
        assertEquals("ios", terms.getConfig("mobile.platform"));
        MobileTest.assertResetToLogin(app);
    }
}

@TestScenario
class MobileErrorScenario {
    @TestCase
    void elementNeverFound(ScenarioContext harness) {
        SbEndpoint app = harness.getEndpoint(SbEndpoint.class);
        // Login and terms succeed; clickMissing is the step that fails.
        Builders.newMobileFlowBuilder(AndroidLogin.class, app, harness).fill("jana", "1").logIn().openTerms().clickMissing();
    }

    @TestCase
    void scrollLimitReached(ScenarioContext harness) {
        SbEndpoint app = harness.getEndpoint(SbEndpoint.class);
        Builders.newMobileFlowBuilder(AndroidLogin.class, app, harness).fill("jana", "1").logIn().openTerms().scrollToNowhere();
    }

    @TestCase
    void parentWaitApplies(ScenarioContext harness) {
        // the login screen shows no balance, so the wait declared on the parent interface fails
        Builders.newMobileFlowBuilder(AndroidHome.class, harness.getEndpoint(SbEndpoint.class), harness);
    }

    @TestCase
    void noAlertOpen(ScenarioContext harness) {
        // No alert is open, so this waits 1 second and fails.
        harness.getEndpoint(SbEndpoint.class).acceptAlert(1);
    }
}

@TestScenario
class MobileConfigScenario {
    @TestCase
    void connects(ScenarioContext harness) {
        // Fails for the bad platform or language given in the property map.
        harness.getEndpoint(SbEndpoint.class).connect();
    }
}
