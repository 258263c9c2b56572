/*
 * Checks elements found by a path and Lookup. isElementPresent answers at once without waiting,
 * while the other checks wait through the connector's waits and fail by letting that wait throw.
 */
package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Lookup;

import java.util.List;

import org.openqa.selenium.WebElement;

public class ElementsChecks {

	private final SeleniumWebConnector connector;

    public ElementsChecks(SeleniumWebConnector connector) {
        this.connector = connector;
    }

	public boolean isElementPresent(String path, Lookup lookup) {
		return !connector.getDriver().findElements(connector.resolveLookup(lookup).apply(path)).isEmpty();
	}
	
	public boolean isElementEnabled(String path, Lookup lookup) {
		return connector.waits().waitForLazyElement(path, lookup).isEnabled();
	}

    /**
     * Returns nothing, so failure shows only as the exception thrown by waitForLazyElement.
     */
    public void isAtLeastOneElementPresent(String xpath, Lookup lookup) {
        connector.waits().waitForLazyElement(xpath, lookup);
    }

	/**
	 * Passes when any matching element's text contains content as a case-sensitive substring, so
	 * an empty content string matches any element. Otherwise it throws AssertionError.
	 */
	public void checkElementContent(String path, String content, Lookup lookup) {
		List<WebElement> elements = connector.waits().waitForLazyElements(path, lookup);

		elements.stream()
				.map(WebElement::getText)
				.filter(text -> text.contains(content))
				.findFirst()
				.orElseThrow(() -> new AssertionError(String.format("Cannot find element that contains text %s", content)));
	}
}
