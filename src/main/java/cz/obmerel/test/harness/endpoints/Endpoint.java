/*
 * Base contract for endpoints: accessible by default, and close does nothing unless overridden.
 */
package cz.obmerel.test.harness.endpoints;

public interface Endpoint {
    default boolean canAccess() {
        return true;
    }

    default void close() {
    }
}
