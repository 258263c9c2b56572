package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Lookup;
import cz.obmerel.test.harness.support.web.TextContainer;

import java.util.Optional;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

public class Types  {

    private final SeleniumWebConnector connector;

    public Types(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    /**
     * Type for fields with lazy data load
     * All texts are sequences of pressing keyboard keys using sendKeys() method
     * 
     * @param input - input container
     * @param text - text to be typed
     * @param clear - if true it sends keys to press CTRL + a + BACK_SPACE first
     * @param lookup - alternative locators
     */
    public void type(TextContainer input, String text, boolean clear, Lookup lookup) {
        if (clear) {
            clearInput(input, lookup);
        }
        // The element is located again after clearing, so a re-rendered field is still found.
        connector.waits().waitForLazyElement(input.getPath(), lookup).sendKeys(text);
    }

    /**
     * Type for fields with potentially delayed text
     * The text is set directly as the element value using javascript
     * 
     * @param input - input container
     * @param text - text to be typed
     * @param clear - if true it sends keys to press CTRL + a + BACK_SPACE first
     * @param lookup - alternative locators
     */
    public void jsType(TextContainer input, String text, boolean clear, Lookup lookup) {
        if (clear) {
            clearInput(input, lookup);
        }
        // If the driver cannot run JavaScript, nothing is typed and no error is raised; clearing
        // has already happened.
        Optional.of(connector.getDriver())
                .filter(JavascriptExecutor.class::isInstance)
                .map(JavascriptExecutor.class::cast)
                .ifPresent(e -> {
                    WebElement element = connector.waits().waitForLazyElement(input.getPath(), lookup);
                    // A textarea's content lives in its value property; for other elements the
                    // value attribute and the live value property are set, which fires no input
                    // events.
                    if ("textarea".equals(element.getTagName())) {
                        e.executeScript("arguments[0].value=arguments[1];", element, text);
                    } else {
                        e.executeScript("arguments[0].setAttribute('value', arguments[1]); arguments[0].value=arguments[1];", element, text);
                    }
                });
    }

    private void clearInput(TextContainer input, Lookup lookup) {
        // CTRL+A then BACK_SPACE clears by keystrokes, so change handlers fire; on macOS the
        // select-all key differs.
        connector.waits().waitForLazyElement(input.getPath(), lookup).sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.BACK_SPACE);
    }

    public void typeWithControlDown(String input, String keys, Lookup lookup) {
        // Clicking first focuses the field; CONTROL is released after sending the keys so it does
        // not stay held.
        new Actions(connector.getDriver())
                .click(connector.waits().waitForLazyElement(input, lookup))
                .keyDown(Keys.CONTROL)
                .sendKeys(keys)
                .keyUp(Keys.CONTROL)
                .perform();
    }

}
