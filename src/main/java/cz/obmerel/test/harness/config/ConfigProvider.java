/*
 * Builds the effective configuration map from properties files. readConfig takes the file name
 * from the config system property, else the HARNESS_CONFIG environment variable. loadConfig then
 * follows environment.from links recursively, and each child file's entries override its parent's.
 * readProperties opens each name as a path or as a classpath resource and replaces values starting
 * with $ by system properties.
 */
package cz.obmerel.test.harness.config;

import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.exception.HarnessConfigurationException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigProvider {

    private static final Logger logger = LogManager.getLogger(ConfigProvider.class);

    private ConfigProvider() {
    }

    public static Map<String, String> readConfig() {
        // Suppliers run lazily in order, so the environment variable is read only when the system
        // property is absent; with neither set, a HarnessConfigurationException is thrown.
        String fileName = Stream.<Supplier<String>>of(
            () -> System.getProperty("config"),
            () -> System.getenv("HARNESS_CONFIG")
        )
            .map(Supplier::get)
            .filter(Objects::nonNull)
            .findFirst()
            .orElseThrow(() -> new HarnessConfigurationException("You need to provide a configuration file"));
        // Starts with an empty chain; loadConfig adds each environment.from name to it to detect
        // loops.
        Map<String, String> resultConfig = loadConfig(fileName, new ArrayList<>());

        logger.debug("Effective configuration:");
        // Only the logged copy is trimmed and skips the vault password; the returned map keeps
        // both.
        resultConfig.entrySet().stream()
            .filter(configEntry -> !configEntry.getKey().equals(HarnessConfigConstants.VAULT_PASSWORD_CONFIG))
            .collect(Collectors.toMap(Map.Entry::getKey, configEntry -> configEntry.getValue().trim()))
            .forEach((key, value) -> {
                logger.debug("{}={}", key, value);
            });

        return resultConfig;
    }

    private static Map<String, String> loadConfig(String fileName, List<String> configStack) {
        Map<String, String> properties = readProperties(fileName);
        // Example: if a sets environment.from=b and b has no link, b loads first and a's entries
        // are put over it, so a wins on shared keys.
        return Optional.ofNullable(properties.get("environment.from"))
            .map(fn -> {
                // A name already in the stack means the chain loops; the starting file is never
                // added, so a loop back to it is caught when the next name repeats.
                if (configStack.contains(fn)) {
                    throw new IllegalStateException("Config chain contains circular dependencies");
                }
                return fn;
            })
            .map(fn -> {
                configStack.add(fn);
                return loadConfig(fn, configStack);
            })
            .map(p -> {
                p.putAll(properties);
                return p;
            })
            .orElse(properties);
    }

    /**
     * Tries the name as a file path first, then as a classpath resource under envs/. The reader is
     * closed once the properties are loaded.
     */
    private static Map<String, String> readProperties(String fileName) {
        Reader reader;
        try {
            logger.debug(() -> String.format("Trying to load config file: %s", fileName));
            // A missing path falls through to the classpath lookup below.
            reader = new FileReader(fileName);
        } catch (FileNotFoundException e) {
            logger.debug(() -> String.format("Could not load file: %s, trying to load it as classpath resource", fileName));
            reader = getReaderForClasspathResource(fileName);
        }

        Properties properties = new Properties();
        try (Reader loaded = reader) {
            properties.load(loaded);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read config file", e);
        }

        // Every value passes through resolveSystemProperty, so one unresolved $ reference aborts
        // loading the whole file.
        return properties.stringPropertyNames().stream()
            .collect(Collectors.toMap(k -> k, k -> resolveSystemProperty(properties.getProperty(k))));
    }

    private static String resolveSystemProperty(String value) {
        // Values without a leading $ are kept; otherwise "$db.url" becomes
        // System.getProperty("db.url"), and an unset property throws the IllegalStateException
        // below.
        return Stream.<Supplier<Optional<String>>>of(
            () -> Optional.ofNullable(value).filter(v -> !value.startsWith("$")),
            () -> Optional.ofNullable(value)
                .map(v -> System.getProperty(v.substring(1)))
                .map(v -> {
                    logger.debug("Successfully resolved system property: {}", () -> value);
                    return v;
                })
        )
            .map(Supplier::get)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Cannot find system property for: " + value));
    }

    private static Reader getReaderForClasspathResource(String resourceName) {
        // The name is appended as given, so dev.properties is looked up as envs/dev.properties.
        String resourcePath = "envs/" + resourceName;
        InputStream resourceAsStream = ConfigProvider.class.getClassLoader().getResourceAsStream(resourcePath);
        if (resourceAsStream != null) {
            return new InputStreamReader(resourceAsStream);
        }
        throw new IllegalStateException(String.format("Cannot find config file: %s", resourceName));
    }
}
