/*
 * Maps browser names from configuration to supported browsers, falling back to NOT_SUPPORTED.
 */
package cz.obmerel.test.harness.data;

import java.util.Arrays;

public enum Browser {

    GOOGLE_CHROME("chrome"),
    MS_EDGE("edge"),

    NOT_SUPPORTED("not_supported");

    private String configName;

    Browser(String configName) {
        this.configName = configName;
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * Trims and lower-cases the input before matching, so " Chrome " gives GOOGLE_CHROME. A null
     * name throws NullPointerException.
     */
    public static Browser getBrowserByConfigName(String configName) {
        return Arrays.stream(Browser.values())
                .filter(browser -> browser.getConfigName().equals(configName.trim().toLowerCase()))
                .findFirst().orElse(NOT_SUPPORTED);
    }

}
