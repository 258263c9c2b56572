/*
 * Tests green-screen flows over MemoryScreen, an in-memory four-by-thirty screen that shows a
 * login screen and switches to a menu when a key is pressed on it. The flow interfaces carry
 * annotations for typing, key presses, checks, storing and logging. The objects built by
 * Builders.newGreenScreenFlowBuilder carry these out on the screen and return the next screen's
 * flow. Full-screen reads are recorded so the test can count the dumps.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.instanceOf;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.greenscreen.GreenScreenEndpoint;
import cz.obmerel.test.harness.support.greenscreen.Builders;
import cz.obmerel.test.harness.support.greenscreen.CheckScreenContains;
import cz.obmerel.test.harness.support.greenscreen.GreenScreenFlow;
import cz.obmerel.test.harness.support.greenscreen.Key;
import cz.obmerel.test.harness.support.greenscreen.KeyPress;
import cz.obmerel.test.harness.support.greenscreen.Log;
import cz.obmerel.test.harness.support.greenscreen.StoreContent;
import cz.obmerel.test.harness.support.greenscreen.Type;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

class GreenScreenTest {

    /**
     * The user's own endpoint over a terminal: here an in-memory screen of four rows of 30
     * columns with a login screen and a menu.
     */
    public static class MemoryScreen implements GreenScreenEndpoint {
        /**
         * Static and thread-safe, so the JUnit test can inspect the full-screen reads made during
         * scenario runs.
         */
        static final List<String> DUMPS = new CopyOnWriteArrayList<>();
        /**
         * Rows and columns are zero-based here while the interface counts from 1, so each method
         * subtracts one from both.
         */
        private final char[][] rows = new char[4][30];

        public MemoryScreen(StoreAccessor harness) {
            show("LOGIN", "", "USER: ");
        }

        /**
         * Blanks every row with spaces, then copies each given line from column 1; rows after the
         * given lines stay blank.
         */
        private void show(String... lines) {
            for (int r = 0; r < rows.length; r++) {
                Arrays.fill(rows[r], ' ');
                String line = r < lines.length ? lines[r] : "";
                line.getChars(0, line.length(), rows[r], 0);
            }
        }

        @Override
        public String getText(int row, int column, int length) {
            // Length 0 returns the rest of the start row, then each later row on its own line; for
            // (2, 1, 0) that is row 2, a newline, then rows 3 and 4.
            if (length == 0) {
                String rest = new String(rows[row - 1], column - 1, rows[row - 1].length - column + 1) + "\n"
                        + Arrays.stream(rows).skip(row).map(String::new).collect(Collectors.joining("\n"));
                DUMPS.add(rest);
                return rest;
            }
            // Reads exactly length characters; a span reaching past column 30 throws rather than
            // being cut short.
            return new String(rows[row - 1], column - 1, length);
        }

        @Override
        public void type(int row, int column, String text) {
            text.getChars(0, text.length(), rows[row - 1], column - 1);
        }

        @Override
        public void pressKey(Key key) {
            // Any key on the login screen switches to the menu and greets the user typed at row 3,
            // column 7, so typing JANA there puts WELCOME JANA on row 2. On other screens a key
            // changes nothing.
            if (getText(1, 1, 5).equals("LOGIN")) {
                show("MAIN MENU", "WELCOME " + getText(3, 7, 20).trim());
            }
        }
    }

    @Test
    void flowWalksFromScreenToScreen() {
        Scenarios.run(GreenScreenScenario.class, "core.properties", Map.of("core.system.value", "x"))
                .testEvents().assertStatistics(s -> s.succeeded(1).failed(0));
    }

    @Test
    void failedChecksFailTheTestAndDumpTheScreen() {
        MemoryScreen.DUMPS.clear();
        EngineExecutionResults results = Scenarios.run(FailingGreenScreenScenario.class, "core.properties", Map.of("core.system.value", "x"));
        results.testEvents().assertThatEvents()
                .haveExactly(1, event(test("textNotOnScreen"), finishedWithFailure(instanceOf(AssertionError.class),
                        message(m -> m.contains("Found 'WELCOME JANA' at row 2, column 1, but expected 'WELCOME EVA!'")))))
                .haveExactly(1, event(test("argumentLeftOver"), finishedWithFailure(instanceOf(IllegalStateException.class),
                        message(m -> m.contains("must match the annotation count")))));
        // Exactly two full-screen reads are expected from this run, and one of them shows the menu
        // with JANA's greeting.
        assertEquals(2, MemoryScreen.DUMPS.size());
        assertTrue(MemoryScreen.DUMPS.stream().anyMatch(d -> d.startsWith("MAIN MENU") && d.contains("WELCOME JANA")));
    }
}

@CheckScreenContains(row = 1, column = 1, text = "LOGIN")
interface LoginScreen extends GreenScreenFlow<LoginScreen> {

    /**
     * Types the argument right after the "USER: " prompt, presses Enter, and returns the menu
     * flow.
     */
    @Type(row = 3, column = 7)
    @KeyPress(Key.ENTER)
    MenuScreen login(String user);

    /**
     * The check has no text, so the argument supplies it; passing two arguments for one check
     * fails with the annotation-count error.
     */
    @CheckScreenContains(row = 1, column = 1)
    LoginScreen check(String text, String extra);
}

@CheckScreenContains(row = 1, column = 1, text = "MAIN MENU")
interface MenuScreen extends GreenScreenFlow<MenuScreen>, StoreAccessor {

    /**
     * The expected text comes from the argument; the 12-character greeting is stored under
     * welcome, and the four characters from column 9 (the user name) are logged.
     */
    @CheckScreenContains(row = 2, column = 1)
    @StoreContent(storeKey = "welcome", row = 2, column = 1, length = 12)
    @Log(row = 2, column = 9, length = 4, template = "User on screen: {}")
    MenuScreen welcome(String expected);

    /**
     * Stores the user name under user; because the return type is not a flow, the call returns
     * null, as the scenario asserts.
     */
    @StoreContent(storeKey = "user", row = 2, column = 9, length = 4)
    String user();
}

@TestScenario
class GreenScreenScenario {
    @TestCase
    void logsInAndReadsTheMenu(ScenarioContext harness) {
        GreenScreenTest.MemoryScreen screen = harness.getEndpoint(GreenScreenTest.MemoryScreen.class);
        MenuScreen menu = Builders.newGreenScreenFlowBuilder(LoginScreen.class, screen, harness)
                .login("JANA")
                .welcome("WELCOME JANA");
        assertEquals("WELCOME JANA", harness.get("welcome"));
        // a flow answers equals and toString itself; a method of another return type gives no flow
        assertTrue(menu.equals(menu) && menu.toString().startsWith(MenuScreen.class.getName()));
        assertNull(menu.user());
        assertEquals("JANA", harness.get("user"));
        // The flow also extends StoreAccessor, so config written through it is seen by the
        // harness, and the other way round.
        menu.putConfig("menu.user", "JANA");
        assertEquals("JANA", harness.getConfig("menu.user"));
        assertEquals("base", menu.getConfig("core.origin"));
    }
}

@TestScenario
class FailingGreenScreenScenario {
    @TestCase
    void textNotOnScreen(ScenarioContext harness) {
        // The menu shows WELCOME JANA, so the check for WELCOME EVA! fails with the found text,
        // row and column in its message.
        Builders.newGreenScreenFlowBuilder(LoginScreen.class, harness.getEndpoint(GreenScreenTest.MemoryScreen.class), harness)
                .login("JANA")
                .welcome("WELCOME EVA!");
    }

    @TestCase
    void argumentLeftOver(ScenarioContext harness) {
        Builders.newGreenScreenFlowBuilder(LoginScreen.class, harness.getEndpoint(GreenScreenTest.MemoryScreen.class), harness)
                .check("LOGIN", "extra");
    }
}
