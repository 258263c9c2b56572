package cz.obmerel.test.harness.connectors.web;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.openqa.selenium.Keys;
import org.openqa.selenium.interactions.Actions;

/**
 * Interactions for composed key drills
 *
 *
 */
public class SendKeys {

    private final SeleniumWebConnector connector;

    public SendKeys(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    /**
     * Shortcuts are implemented in a way that it is consecutively executed key
     * by key. It can be useful in case the particular application is not able
     * to handle parallel execution done by sendKeysAsChord
     *
     * @param keys - the sequence of pressed keys
     */
    public void sendKeysOneAtATime(Keys[] keys) {
        Actions actions = new Actions(connector.getDriver());
        // Keys are sent one per perform with a 100 ms pause between them, so 5 keys take at least
        // 500 ms.
        Arrays.stream(keys).forEach(k -> {
            actions.sendKeys(k).build().perform();
            try {
                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
            }
        });
    }

    /**
     * Shortcuts are implemented as a chord. That means each key is pressed and
     * held in the order given, then all are released in reverse order; So the
     * combination mean like CTRL + a would be done in one shot
     *
     * @param keys - the sequence of pressed keys
     */
    public void sendKeysAsChord(Keys[] keys) {
        Actions actions = new Actions(connector.getDriver());
        Arrays.stream(keys).forEach(actions::keyDown);
        IntStream.range(0, keys.length).mapToObj(i -> keys[keys.length - 1 - i]).forEach(actions::keyUp);
        actions.build().perform();
    }

}
