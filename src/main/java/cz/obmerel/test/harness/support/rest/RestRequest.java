/*
 * Generic contract for a request builder that sends and returns a RESP, polls with a condition
 * over responses, and logs values extracted from them.
 */
package cz.obmerel.test.harness.support.rest;

import cz.obmerel.test.harness.support.util.Builder;
import cz.obmerel.test.harness.support.util.Level;
import cz.obmerel.test.harness.support.util.RequestPoll;

import java.util.function.Function;

public interface RestRequest<B, REQ, RESP> extends Builder<B> {
    RESP send();

    RequestPoll<RESP> pollUntil(Function<RESP, Object> condition);

    B log(String message, Function<RESP, Object>... extractors);

    B log(Level level, String message, Function<RESP, Object>... extractors);
}
