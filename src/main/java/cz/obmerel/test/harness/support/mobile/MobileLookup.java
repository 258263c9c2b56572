package cz.obmerel.test.harness.support.mobile;

/**
 * This enumeration defines the element lookup strategy
 */
public enum MobileLookup {

    ID,
    /**
     * Lookup kinds the endpoint resolves. ANDROID_TEXT bypasses dynamic xpath building in the
     * builders.
     */
    XPATH,
    IOS_NAME,
    ANDROID_TEXT,
    DEFAULT;

}
