/*
 * Declares reading string settings by key, with or without a default, and writing them.
 */
package cz.obmerel.test.harness.context;

public interface ConfigAccessor {

    String getConfig(String key);

    String getConfig(String key, String defaultValue);

    void putConfig(String key, String value);

}
