package cz.obmerel.test.harness.support.web;

/**
 * Type of element locator to be used for given element to be looked up in page.
 */
public enum Lookup {
    /**
     * DEFAULT is a separate constant that leaves the choice of locator to the consumer.
     */
    CLASSNAME,
    ID,
    NAME,
    XPATH,
    DEFAULT
}
