package cz.obmerel.test.harness.support.web;

/**
 * Enum-style element whose path serves as a click locator.
 */
public interface Clickable {
    /**
     * @return constructed xpath of actual enum to be used as element locator
     */
    String getPath();
}
