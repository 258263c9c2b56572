/*
 * Switches the driver into a frame after waiting for the frame element. Later driver calls act
 * inside that frame until default content is selected again.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Lookup;

public class Frames {

    private final SeleniumWebConnector connector;

    public Frames(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    public void switchToFrame(String frame, Lookup lookup) {
        connector.getDriver().switchTo().frame(connector.waits().waitForLazyElement(frame, lookup));
    }

}
