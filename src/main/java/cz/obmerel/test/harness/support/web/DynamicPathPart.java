package cz.obmerel.test.harness.support.web;

/**
 * See {@link StoreAccessor#getDynamicPathPart()}
 */
public interface DynamicPathPart {
    /**
     * Value returned for the dynamic part of an XPath locator.
     */
    String getValue();
}
