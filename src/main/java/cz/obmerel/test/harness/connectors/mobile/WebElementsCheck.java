/*
 * Assertion helpers over a mobile connector that reuse its lazy-element wait. A missing element
 * fails with the wait's timeout, and a content check throws an AssertionError when no matching
 * element's text contains the expected substring.
 */
package cz.obmerel.test.harness.connectors.mobile;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.util.List;

import org.openqa.selenium.WebElement;

public class WebElementsCheck {

    private final AppiumMobileConnector connector;

    public WebElementsCheck(AppiumMobileConnector connector) {
        this.connector = connector;
    }

    public void checkElementContent(String path, String content, MobileLookup mobileLookup) {
				List<WebElement> elements = connector.waitForLazyElements(path, mobileLookup);
				// contains is a case-sensitive substring test, and one matching element is enough.
				elements.stream().map(WebElement::getText).filter(text -> text.contains(content)).findFirst()
						.orElseThrow(() -> new AssertionError(String.format("Cannot find element that contains text %s", content)));
    }

		public void checkElementPresent(String path, MobileLookup mobileLookup) {
			connector.waitForLazyElement(path, mobileLookup);
		}
}
