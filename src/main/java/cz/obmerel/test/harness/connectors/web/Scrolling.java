/*
 * Scrolls an element into view through the connector's Scripts. The true argument aligns the
 * element's top with the top of the visible area.
 */
package cz.obmerel.test.harness.connectors.web;

import org.openqa.selenium.WebElement;

public class Scrolling {

    private final SeleniumWebConnector connector;

    public Scrolling(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public void scrollIntoView(WebElement element) {
        connector.scripts().executeScript("arguments[0].scrollIntoView(true);", new Object[]{element});
    }

}
