package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import cz.obmerel.test.harness.annotations.JiraTestCase;
import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;
import cz.obmerel.test.harness.endpoints.aresapi.AresApiEndpoint;
import cz.obmerel.test.harness.endpoints.testautomationpage.TestAutomationPageEndpoint;
import cz.obmerel.test.harness.support.web.AcceptAlert;
import cz.obmerel.test.harness.support.web.Builders;
import cz.obmerel.test.harness.support.web.CheckElementContent;
import cz.obmerel.test.harness.support.web.CheckElementPresent;
import cz.obmerel.test.harness.support.web.Click;
import cz.obmerel.test.harness.support.web.CustomAction;
import cz.obmerel.test.harness.support.web.DismissAlert;
import cz.obmerel.test.harness.support.web.DynamicPathPart;
import cz.obmerel.test.harness.support.web.ExecuteJavaScript;
import cz.obmerel.test.harness.support.web.FileUpload;
import cz.obmerel.test.harness.support.web.GetElementContent;
import cz.obmerel.test.harness.support.web.KeyPress;
import cz.obmerel.test.harness.support.web.Log;
import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.Page;
import cz.obmerel.test.harness.support.web.Select;
import cz.obmerel.test.harness.support.web.StoreElementContent;
import cz.obmerel.test.harness.support.web.SwitchToDefaultContent;
import cz.obmerel.test.harness.support.web.SwitchToFrame;
import cz.obmerel.test.harness.support.web.TypeInto;
import cz.obmerel.test.harness.support.web.Until;
import cz.obmerel.test.harness.support.web.Wait;
import cz.obmerel.test.harness.support.web.WebFlow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchSessionException;

/**
 * Drives headless Chromium (/usr/bin/chromium and /usr/bin/chromedriver) over the test pages.
 */
class WebTest {

    static RestTestServer server;
    static StubServer jira;
    static WebEndpoint lastEndpoint;
    static final String PRESSED = "Shift+Shift ^Shift ArrowLeft ^ArrowLeft Shift+Shift Shift+Home ^Home ^Shift";

    @BeforeAll
    static void start() throws Exception {
        server = new RestTestServer();
        jira = new StubServer("jira/JiraStub.java", "src/test/resources/jira/jira.properties");
    }

    @AfterAll
    static void stop() {
        server.close();
        jira.close();
    }

    static EngineExecutionResults run(Class<?> scenario, String publish) {
        return run(scenario, "web.properties", publish, Map.of());
    }

    static EngineExecutionResults run(Class<?> scenario, String config, String publish, Map<String, String> more) {
        Map<String, String> properties = new HashMap<>(more);
        properties.putAll(Map.of("web.test.url", server.url(), "web.test.publish", publish,
                "web.test.downloads", Path.of("target/web/downloads").toAbsolutePath().toString(),
                "web.test.zephyr", jira.url() + "/rest/atm/1.0/", "web.test.core", jira.url() + "/rest/api/2/"));
        return Scenarios.run(scenario, config, properties);
    }

    @Test
    void chromeSessionOpensThePageAndQuitsAfterTheTest() {
        run(ChromeSessionScenario.class, "false").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
        assertThrows(NoSuchSessionException.class, () -> lastEndpoint.getCurrentUrl());
    }

    @Test
    void remoteSessionIsQuitWhenItsNodeCannotBeLookedUp() throws Exception {
        // chromedriver itself is the remote end: it starts sessions but answers no grid node query
        Process chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=0").redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(chromedriver.getInputStream(), StandardCharsets.UTF_8));
            Matcher started = Pattern.compile("started successfully on port (\\d+)").matcher("");
            while (!started.reset(output.readLine()).find()) {
            }
            run(ChromeSessionScenario.class, "web-grid.properties", "false", Map.of("web.test.grid", "http://127.0.0.1:" + started.group(1)))
                    .testEvents().assertThatEvents().haveExactly(1, event(finishedWithFailure(message(m -> m.contains("We were not able to initialize webDriver")))));
            long deadline = System.currentTimeMillis() + 10_000;
            while (chromedriver.descendants().anyMatch(ProcessHandle::isAlive) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(0, chromedriver.descendants().filter(ProcessHandle::isAlive).count(), "the browser of the failed session still runs");
        } finally {
            chromedriver.destroy();
        }
    }

    @Test
    void imperativeActionsWorkOnARealPage() {
        run(WebActionsScenario.class, "false").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void declarativeFlowsWalkFromPageToPage() {
        run(WebFlowScenario.class, "false").testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void failingWebTestLeavesArtefactsThatGoToJira() throws Exception {
        EngineExecutionResults results = run(FailingWebScenario.class, "true");
        results.testEvents().assertThatEvents()
                .haveExactly(1, event(test("elementNeverAppears"), finishedWithFailure(message(m -> m.contains("//div[@id='never']")))))
                .haveExactly(1, event(test("errorElementFailsTheWait"), finishedWithFailure(message(m -> m.contains("//div[@id='error'] is present instead of")))))
                .haveExactly(1, event(test("contentCheckFails"), finishedWithFailure(message("Cannot find element that contains text Goodbye"))))
                .haveExactly(1, event(test("secondEndpointCannotBeBuilt"), finishedWithFailure(message(m -> m.startsWith("Endpoint AresApiEndpoint could not be instantiated")))));
        // the endpoint that failed to build does not stop the clean-up: the browser is quit and the result published
        assertThrows(NoSuchSessionException.class, () -> lastEndpoint.getCurrentUrl());

        String prefix = "FailingWebScenario_contentCheckFails(ScenarioContext)-TestAutomationPageEndpoint-";
        assertTrue(Files.list(Path.of("target/web/screenshots")).anyMatch(p -> p.getFileName().toString().startsWith(prefix) && p.toString().endsWith(".png")));
        assertTrue(Files.list(Path.of("target/web/dom")).anyMatch(p -> p.getFileName().toString().startsWith(prefix) && p.toString().endsWith(".dom.dump.html")));
        assertTrue(Files.list(Path.of("target/web/logs")).anyMatch(p -> p.getFileName().toString().startsWith("FailingWebScenario_contentCheckFails(ScenarioContext).browser-")));
        String recorded = jira.read("/recorded");
        assertTrue(Pattern.compile("\"files\":\\[\"" + Pattern.quote(prefix) + "\\d+\\.png\"\\]").matcher(recorded).find(), recorded);
        assertTrue(recorded.contains("\"testCaseKey\":\"HAR-4\",\"status\":\"Fail\""), recorded);
    }
}

interface Home extends WebFlow<Home>, StoreAccessor {

    default void loadPage(WebEndpoint endpoint) {
        endpoint.openApplication("web", "index.html");
    }

    @Override
    default void beforePageLoad(WebEndpoint endpoint) {
    }

    @TypeInto(value = "//input[@id='name']", clear = true)
    @Click(value = "//button[@id='greet']", andWait = @Wait(value = "//div[@id='greeting' and text()!='']", until = Until.VISIBLE))
    Home greet(String name);

    @CheckElementContent("//div[@id='greeting']")
    @StoreElementContent(storeKey = "greeting", value = "//div[@id='greeting']")
    @Log(value = "//div[@id='greeting']", template = "Greeting: {}")
    Home checkGreeting(String expected);

    @Select("//select[@id='color']")
    Home chooseColor(String color);

    @CheckElementContent("//div[@id='greeting']")
    @CheckElementContent("//div[@id='chosen']")
    Home checkGreetingAndColor(String greeting, String color);

    @GetElementContent("//div[@id='chosen']")
    String chosen();

    @Click("//button[@id='confirm']")
    @DismissAlert(waitSecondsForAlert = 5, expectedAlertText = "Sure?")
    Home refuseConfirm();

    @CheckElementPresent("//div[@id='answer' and text()='no']")
    Home checkRefused();

    @Click("//button[@id='alert']")
    @AcceptAlert(waitSecondsForAlert = 5, expectedAlertText = "Careful!")
    Home acknowledgeAlert();

    @Click("//textarea[@id='keys']")
    @KeyPress({Keys.SHIFT, Keys.ARROW_LEFT})
    @KeyPress(value = {Keys.SHIFT, Keys.HOME}, chord = true)
    @ExecuteJavaScript("document.getElementById('keys').value = 'scripted';")
    Home useKeysAndScript();

    @GetElementContent("//div[@id='pressed']")
    String pressed();

    @FileUpload("//input[@id='file']")
    Home upload(String file);

    @CheckElementPresent("//div[@id='fileName' and text()='upload.txt']")
    Home checkUploaded();

    @SwitchToFrame(value = "frame", by = Lookup.ID)
    @CheckElementContent("//p[@id='inside']")
    Home checkFrame(String text);

    @SwitchToDefaultContent
    @CustomAction
    default Home rememberTitle() {
        store("title", getTitle());
        return this;
    }

    @GetElementContent("//h1[@id='title']")
    String getTitle();

    @Page(value = Second.class, path = "web/second.html")
    Second goToSecond();
}

@Wait("//h1[@id='title' and text()='Second page']")
interface Second extends WebFlow<Second> {

    @Override
    default void beforePageLoad(WebEndpoint endpoint) {
    }

    @Click("//button[@id='%s']")
    Second pick(DynamicPathPart row);

    @CheckElementContent("//div[@id='picked']")
    Second checkPicked(String expected);
}

@TestScenario
class ChromeSessionScenario {
    @TestCase
    void opensThePage(ScenarioContext harness) {
        TestAutomationPageEndpoint page = harness.getEndpoint(TestAutomationPageEndpoint.class);
        WebTest.lastEndpoint = page;
        page.openApplication("web", "index.html");
        assertEquals("Harness test page", page.getText("//h1[@id='title']"));
        assertTrue(page.isHeadlessModeOn());
        assertEquals(page, harness.getEndpoint(TestAutomationPageEndpoint.class));
    }
}

@TestScenario
class WebActionsScenario {
    @TestCase
    void usesTheImperativeApi(ScenarioContext harness) {
        TestAutomationPageEndpoint page = harness.getEndpoint(TestAutomationPageEndpoint.class);
        page.openApplication("web", "index.html");
        page.type(() -> "//input[@id='name']", "Jana", true);
        page.click(() -> "//button[@id='greet']");
        page.checkElementContent("//div[@id='greeting']", "Hello Jana");
        page.jsType(() -> "//input[@id='name']", "Petr", true);
        page.click(() -> "//button[@id='greet']");
        page.checkElementContent("//div[@id='greeting']", "Hello Petr");
        page.selectByVisibleText("//select[@id='color']", "Green");
        assertEquals("g", page.getText("//div[@id='chosen']"));
        assertEquals("Green", page.getSelectedFirstItemText("//select[@id='color']"));
        // the option is looked for in the given select only, not in the colour select before it
        page.selectByContainingTexts("//select[@id='shade']", List.of("Green"));
        assertEquals("Greenish", page.getSelectedFirstItemText("//select[@id='shade']"));

        page.click(() -> "//button[@id='late']");
        page.waitForElementsToLoad(5, Lookup.XPATH, Until.VISIBLE, "//div[@id='delayed']");
        page.waitOrFailOnErrorElement(5, "//div[@id='delayed']", "//div[@id='error']", Lookup.XPATH);
        page.waitOrFailOnErrorXpath(5, Lookup.XPATH, Until.VISIBLE, "//div[@id='error']", "//div[@id='delayed']");

        page.click(() -> "//button[@id='alert']");
        assertEquals("Careful!", page.getAlertText(5));
        page.acceptAlert(5);
        page.click(() -> "//button[@id='confirm']");
        page.dismissAlert(5);
        assertEquals("no", page.getText("//div[@id='answer']"));

        page.switchToFrame("frame", Lookup.ID);
        assertEquals("Inside the frame", page.getText("//p[@id='inside']"));
        page.switchToDefaultContent();

        page.addCookies("session", "abc");
        assertEquals("abc", page.getCookie("session"));
        assertEquals(2L, page.executeScript("return arguments[0] + 1;", 1));
        assertEquals("keys", page.getAttribute("//textarea[@id='keys']", "id"));
        assertEquals(1, page.findAndGetListOfElements("//select[@id='color']", Lookup.XPATH).size());

        page.click(() -> "//textarea[@id='keys']");
        page.sendKeysOneAtATime(Keys.SHIFT, Keys.ARROW_LEFT);
        page.sendKeysAsChord(Keys.SHIFT, Keys.HOME);
        // one at a time each key is released before the next; a chord holds Shift down over Home
        assertEquals(WebTest.PRESSED, page.getText("//div[@id='pressed']"));
        page.moveToElement("//h1[@id='title']");
        assertTrue(page.isElementVisible("//h1[@id='title']"));
        assertFalse(page.isElementPresent("//div[@id='missing']", Lookup.XPATH));

        page.click(() -> "//a[@id='popup']");
        page.focusToNewPopup(5);
        assertEquals("Second page", page.getText("//h1[@id='title']"));
        page.closePopup(5);
        page.switchToWindowByTitle("Harness home");

        page.click(() -> "//a[@id='download']");
        assertTrue(page.checkIfFileExists("report.txt", 10));

        page.changePath("web/second.html");
        assertTrue(page.getCurrentUrl().endsWith("/web/second.html"));
        page.navigateBack();
        assertEquals("Harness home", page.executeScript("return document.title;"));
    }
}

@TestScenario
class WebFlowScenario {
    @TestCase
    void walksThePages(ScenarioContext harness) throws Exception {
        Path file = Files.writeString(Files.createTempDirectory("web").resolve("upload.txt"), "upload");
        Home home = Builders.newWebFlowBuilder(Home.class, harness.getEndpoint(TestAutomationPageEndpoint.class), harness)
                .greet("Eva")
                .checkGreeting("Hello Eva")
                .chooseColor("Green")
                .checkGreetingAndColor("Hello Eva", "g");
        assertEquals("Hello Eva", harness.get("greeting"));
        assertTrue(home.equals(home) && home.toString().startsWith(Home.class.getName()));
        assertEquals("g", home.chosen());
        home.refuseConfirm()
                .checkRefused()
                .acknowledgeAlert()
                .useKeysAndScript();
        assertEquals(WebTest.PRESSED, home.pressed());
        // a classpath resource in a folder whose name has a space
        home.upload("web/upload files/upload.txt")
                .checkUploaded()
                .upload(file.toString())
                .checkUploaded()
                .checkFrame("Inside the frame")
                .rememberTitle()
                .goToSecond()
                .pick(() -> "row-2")
                .checkPicked("row 2");
        assertEquals("Harness test page", harness.get("title"));
        assertEquals("chrome", home.getConfig("browser"));
    }
}

@TestScenario
class FailingWebScenario {
    @TestCase
    void elementNeverAppears(ScenarioContext harness) {
        TestAutomationPageEndpoint page = harness.getEndpoint(TestAutomationPageEndpoint.class);
        page.openApplication("web", "index.html");
        page.waitForElementsToLoad(1, Lookup.XPATH, Until.VISIBLE, "//div[@id='never']");
    }

    @TestCase
    void errorElementFailsTheWait(ScenarioContext harness) {
        TestAutomationPageEndpoint page = harness.getEndpoint(TestAutomationPageEndpoint.class);
        page.openApplication("web", "index.html");
        page.click(() -> "//button[@id='fail']");
        page.waitOrFailOnErrorElement(5, "//div[@id='delayed']", "//div[@id='error']", Lookup.XPATH);
    }

    @TestCase
    @JiraTestCase(id = "HAR-4")
    void secondEndpointCannotBeBuilt(ScenarioContext harness) {
        WebTest.lastEndpoint = harness.getEndpoint(TestAutomationPageEndpoint.class);
        harness.getEndpoint(AresApiEndpoint.class);
    }

    @TestCase
    @JiraTestCase(id = "HAR-3")
    void contentCheckFails(ScenarioContext harness) {
        Builders.newWebFlowBuilder(Home.class, harness.getEndpoint(TestAutomationPageEndpoint.class), harness)
                .greet("Eva")
                .checkGreeting("Goodbye");
    }
}
