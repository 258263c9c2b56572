package cz.obmerel.test.harness.connectors;

/**
 * A connection to a system under test, held by an endpoint.
 */
public interface Connector {

    /**
     * No-op by default; connectors that hold resources override it.
     */
    default void close() {
    }
}
