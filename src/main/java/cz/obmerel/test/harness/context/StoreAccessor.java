/*
 * Declares the context facade that endpoints and generators receive. It covers endpoint lookup,
 * listing and closing, and config access inherited from ConfigAccessor. It also provides value
 * storage at two scopes, logging, and data generation by GeneratorType.
 */
package cz.obmerel.test.harness.context;

import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.data.GeneratorType;
import cz.obmerel.test.harness.support.util.Level;

import java.util.Set;
import java.util.function.Supplier;

public interface StoreAccessor extends ConfigAccessor {
    <E extends Endpoint> E getEndpoint(Class<E> endpointClass, Object... args);

    /**
     * In BaseStoreAccessor the instance is matched by identity against cached endpoints.
     */
    void closeEndpoint(Endpoint activeEndpoint);

    <E extends Endpoint> Set<E> getActiveEndpoints();

    <T> T get(String key);

    <T> T get(String key, boolean nullEnabled);

    void store(String key, Object value);

    <T> T getGlobal(String key, Supplier<T> orCreate);

    <T> T getGlobal(String key);

    void storeGlobal(String key, Object value);

    /**
     * Takes a raw Supplier; BaseStoreAccessor calls it only when the key is absent.
     */
    void storeGlobal(String key, Supplier orCreate);

    void log(String template, Object... args);

    void log(Level level, String template, Object... args);

    <T> T generate(GeneratorType type, Object... params);
}
