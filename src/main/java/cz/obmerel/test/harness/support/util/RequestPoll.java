/*
 * Fluent poll settings ending in one terminal check that returns the response type.
 */
package cz.obmerel.test.harness.support.util;

public interface RequestPoll<RESP> {
    RequestPoll<RESP> retryDelayMillis(int delayMillis);
    RequestPoll<RESP> maxRetries(int retries);

    RESP isNull();
    RESP isNotNull();
    RESP isEqual(Object value);
}
