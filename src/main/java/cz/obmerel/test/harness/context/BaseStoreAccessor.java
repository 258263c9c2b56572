/*
 * Implements StoreAccessor on top of five JUnit 5 extension-context stores given at construction.
 * The root store holds values read and written by getGlobal and storeGlobal, and the global store
 * holds values for store and get. The endpoint store caches endpoint instances and the set of
 * active endpoint keys. The config store holds string settings, and the generator store maps each
 * GeneratorType to its Generator. Endpoints are built reflectively on first request and cached
 * under their class plus argument list, so the same arguments reuse one instance until
 * closeEndpoint removes it. The endpoint store must already hold a mutable set under
 * ACTIVE_ENDPOINTS before any endpoint method runs.
 */
package cz.obmerel.test.harness.context;

import cz.obmerel.test.harness.HarnessJunit5Extension;
import cz.obmerel.test.harness.annotations.TestContext;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.exception.HarnessConfigurationException;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.data.Generator;
import cz.obmerel.test.harness.support.data.GeneratorType;
import cz.obmerel.test.harness.support.util.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.extension.ExtensionContext;

@TestContext
public abstract class BaseStoreAccessor implements StoreAccessor {

    private static final Logger LOG = LogManager.getLogger("Harness");

    private final ExtensionContext.Store rootStore;
    private final ExtensionContext.Store globalStore;
    private final ExtensionContext.Store endpointStore;
    private final ExtensionContext.Store configStore;
    private final ExtensionContext.Store generatorsStore;


    public BaseStoreAccessor(ExtensionContext.Store rootStore,
                             ExtensionContext.Store globalStore,
                             ExtensionContext.Store endpointStore,
                             ExtensionContext.Store configStore,
                             ExtensionContext.Store generatorsStore) {
        this.rootStore = rootStore;
        this.globalStore = globalStore;
        this.endpointStore = endpointStore;
        this.configStore = configStore;
        this.generatorsStore = generatorsStore;
    }


    /**
     * Looks up or builds the endpoint cached under Pair(endpointClass, args as a list). For
     * example, getEndpoint(X.class, "a") looks for a public constructor X(StoreAccessor, String)
     * and calls it with this accessor and "a".
     */
    public <E extends Endpoint> E getEndpoint(Class<E> endpointClass, Object... args) {
        Set<Pair<Class<E>, List<Object>>> activeEndpoints = endpointStore.get(HarnessJunit5Extension.ACTIVE_ENDPOINTS, Set.class);
        return endpointStore.getOrComputeIfAbsent(Pair.of(endpointClass, Arrays.asList(args)), endpointKey -> {
            try {
                // Parameter types come from each argument's runtime class and getConstructor
                // matches them exactly. A null argument therefore fails here with
                // NullPointerException, and an Integer argument does not match an int parameter.
                Class<?>[] paramTypes = Stream.concat(Stream.of(StoreAccessor.class), Arrays.stream(args).map(Object::getClass))
                        .toArray(Class<?>[]::new);
                Constructor<E> constructor = endpointClass.getConstructor(paramTypes);

                // Puts this accessor in front of the caller's arguments to fill the constructor's
                // leading StoreAccessor parameter.
                E endpoint = constructor.newInstance(ArrayUtils.insert(0, args, this));
                // Only a built endpoint is recorded as active, so closing the active endpoints
                // never meets a key whose construction failed.
                activeEndpoints.add(endpointKey);
                return endpoint;
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                // The message comes from the cause when there is one, which for
                // InvocationTargetException is the constructor's own exception; otherwise it comes
                // from the reflective exception. The reflective exception stays attached as the
                // cause.
                throw Stream.of(Optional.ofNullable(e.getCause()), Optional.of(e))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                        .map(e2 -> new IllegalStateException("Endpoint " + endpointClass.getSimpleName() + " could not be instantiated: " + e2.getMessage(), e))
                        .get();
            }
        }, endpointClass);
    }

    /**
     * Finds the key by comparing cached instances by identity, so the very object returned by
     * getEndpoint must be passed. It closes the endpoint, then drops the key from the active set
     * and the cache, so a later getEndpoint with the same arguments builds a new instance. If
     * close throws, the key stays in both places. An instance that is not active gives
     * IllegalArgumentException.
     */
    public void closeEndpoint(Endpoint activeEndpoint) {
        Set<Pair<Class<Endpoint>, List<Object>>> activeEndpoints = endpointStore.get(HarnessJunit5Extension.ACTIVE_ENDPOINTS, Set.class);
        Pair<Class<Endpoint>, List<Object>> pair = activeEndpoints.stream()
                .filter(candidate -> endpointStore.get(candidate, Endpoint.class) == activeEndpoint)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cannot find active endpoint to close"));
        Endpoint endpoint = endpointStore.get(pair, Endpoint.class);
        endpoint.close();
        activeEndpoints.remove(pair);
        endpointStore.remove(pair, Endpoint.class);
    }

    /**
     * Resolves each active key to its cached instance.
     */
    public <E extends Endpoint> Set<E> getActiveEndpoints() {
        Set<Pair<Class<E>, List<Object>>> activeEndpoints = endpointStore.get(HarnessJunit5Extension.ACTIVE_ENDPOINTS, Set.class);
        return activeEndpoints.stream()
                .map(pair -> (E) endpointStore.get(pair, Endpoint.class))
                .collect(Collectors.toSet());
    }

    public String getConfig(String key) {
        return configStore.get(key, String.class);
    }

    /**
     * A missing key and a stored null both yield defaultValue.
     */
    public String getConfig(String key, String defaultValue) {
        return Optional.ofNullable(configStore.get(key, String.class))
                .orElse(defaultValue);
    }

    public void putConfig(String key, String value) {
        log(Level.INFO, "Value: " + value + " is stored with key: " + key);
        configStore.put(key, value);
    }

    public <T> T get(String key) {
        return get(key, false);
    }

    /**
     * With nullEnabled false, a missing or null value throws HarnessException naming the key; with
     * true, null is returned. The cast to T is unchecked, so a type mismatch shows up as
     * ClassCastException in the caller.
     */
    public <T> T get(String key, boolean nullEnabled) {
        if (nullEnabled) {
            return (T) globalStore.get(key);
        } else {
            return Optional.ofNullable((T) globalStore.get(key))
                    .orElseThrow(() -> new HarnessException("Error getting value from store, key: " + key + " is null\n"
                            + "Check if value in this key is correctly set"));
        }
    }

    /**
     * Writes to the global store that get reads, whereas storeGlobal writes to the root store that
     * getGlobal reads.
     */
    public void store(String key, Object value) {
        log(Level.INFO, "Value: " + value + " is stored with key: " + key);
        globalStore.put(key, value);
    }

    public void storeGlobal(String key, Object value) {
        log(Level.INFO, "Value: " + value + " is stored with key: " + key);
        rootStore.put(key, value);
    }

    public void storeGlobal(String key, Supplier orCreate) {
        // The supplier runs only when the key is absent; the value logged is the one stored.
        Object value = rootStore.getOrComputeIfAbsent(key, storeKey -> orCreate.get());
        log(Level.INFO, "Value: " + value.toString() + " is stored with key: " + key);
    }

    /**
     * Runs the supplier only on the first request for a key; later calls return the cached value.
     */
    public <T> T getGlobal(String key, Supplier<T> orCreate) {
        return (T) rootStore.getOrComputeIfAbsent(key, storeKey -> orCreate.get());
    }

    public <T> T getGlobal(String key) {
        return (T) rootStore.get(key);
    }

    public void log(String template, Object... args) {
        LOG.info(template, args);
    }

    /**
     * Converts the harness Level to the log4j level with the same name.
     */
    public void log(Level level, String template, Object... args) {
        LOG.log(org.apache.logging.log4j.Level.getLevel(level.name()), template, args);
    }

    /**
     * Registering a second generator for the same type replaces the first.
     */
    protected void addGenerator(GeneratorType type, Generator<?> generator) {
        generatorsStore.put(type, generator);
    }

    /**
     * Hands this accessor to the generator so it can use config and store values. A type with no
     * registered generator fails with NullPointerException.
     */
    public <T> T generate(GeneratorType type, Object... params) {
        return (T) generatorsStore.get(type, Generator.class).generate(this, params);
    }

    /**
     * A system property takes precedence over the config store, so with -Dvault.url set the stored
     * vault.url is ignored. If neither is set, HarnessConfigurationException is thrown.
     */
    public String getSystemOrConfigValue(String key) {
        return Stream.of(Optional.ofNullable(System.getProperty(key)), Optional.ofNullable(getConfig(key)))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new HarnessConfigurationException("You need to configure " + key + " parameter!"));
    }
}
