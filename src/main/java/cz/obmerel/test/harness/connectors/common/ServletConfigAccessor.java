package cz.obmerel.test.harness.connectors.common;

import cz.obmerel.test.harness.config.ConfigProvider;
import cz.obmerel.test.harness.context.ConfigAccessor;

import java.util.Map;

/**
 * Config for code running in a servlet container, where no test context exists; the values are
 * read once from the config file that ConfigProvider finds.
 */
public class ServletConfigAccessor implements ConfigAccessor {

    /**
     * Read when the accessor is built. putConfig changes only this map, never the file.
     */
    private final Map<String, String> config = ConfigProvider.readConfig();

    @Override
    public String getConfig(String key) {
        return config.get(key);
    }

    @Override
    public String getConfig(String key, String defaultValue) {
        // The default is used only when the key is absent from the map read at construction.
        return config.getOrDefault(key, defaultValue);
    }

    @Override
    public void putConfig(String key, String value) {
        config.put(key, value);
    }
}
