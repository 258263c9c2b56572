package cz.obmerel.test.harness.connectors.web;

import cz.obmerel.test.harness.support.web.Lookup;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * Interactions for select HTML htmlElement
 *
 *
 */
public class Selects {

    private final SeleniumWebConnector connector;

    public Selects(SeleniumWebConnector connector) {
        this.connector = connector;
    }

    /**
     * Selects option by exact text in option
     * 
     * @param path
     * @param text
     * @param lookup
     */
    public void selectByVisibleText(String path, String text, Lookup lookup) {
        WebElement element = connector.waits().waitForLazyElement(path, lookup);
        connector.scrolling().scrollIntoView(element);
        new Select(element).selectByVisibleText(text);
    }

    /**
     * Selects option by its value htmlAttribute
     * 
     * @param path
     * @param value
     * @param lookup
     */
    public void selectByValue(String path, String value, Lookup lookup) {
        WebElement element = connector.waits().waitForLazyElement(path, lookup);
        connector.scrolling().scrollIntoView(element);
        // Unlike the other select methods, this also moves the pointer onto the element before
        // selecting.
        connector.elementsActions().moveToElement(path, lookup);
        new Select(element).selectByValue(value);
    }

    /**
     * Selects option according to position of the option
     * 
     * @param path
     * @param optionOrder
     * @param lookup
     */
    public void selectByOptionOrder(String path, int optionOrder, Lookup lookup) {
        WebElement element = connector.waits().waitForLazyElement(path, lookup);
        connector.scrolling().scrollIntoView(element);
        // optionOrder is 1-based; it is decremented to the 0-based index Select expects, so 1
        // picks the first option and 0 gives index -1.
        new Select(element).selectByIndex(--optionOrder);
    }

    /**
     * Selects first option by contains one of texts
     *
     * @param path - path of select tag
     * @param lookup - of select tag
     * @param textOptionsParts - contains one of
     */
    public void selectByContainingTexts(String path, Lookup lookup, List<String> textOptionsParts) {
        // A text with a single quote goes into a double-quoted XPath literal; an empty list yields
        // ".//option[]".
        List<String> optionXpaths = textOptionsParts.stream()
                .map(text -> String.format(text.contains("'") ? "contains(text(),\"%s\")" : "contains(text(),'%s')", text))
                .collect(Collectors.toList());
        String joinedContains = String.join(" or ", optionXpaths);
        String optionXpath = String.format(".//option[%s]", joinedContains);
        Waits waits = connector.waits();
        // The XPath starts with ".//", so it searches only the options of this select; get(0)
        // throws when nothing matches.
        waits.waitForLazyElement(path, lookup).findElements(waits.byLocator(Lookup.XPATH, optionXpath)).get(0).click();
    }

    /**
     *
     * @param path
     * @param lookup
     * @return text of selected option
     */
    public String getFirstSelectedOptionText(String path, Lookup lookup) {
        // No scrolling here: reading the selected option does not need the element in view.
        Select select = new Select(connector.waits().waitForLazyElement(path, lookup));
        return select.getFirstSelectedOption().getText();
    }

}
