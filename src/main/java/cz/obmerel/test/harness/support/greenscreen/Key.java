package cz.obmerel.test.harness.support.greenscreen;

/**
 * Keys that can be pressed via {@link KeyPress}.
 */
public enum Key {
    /**
     * Each constant is handed to the endpoint's pressKey.
     */
    ENTER
}
