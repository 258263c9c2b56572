/*
 * Fluent request contract: both log overloads return the request for chaining, pollUntil moves on
 * to a RequestPoll, and send yields a RESP.
 */
package cz.obmerel.test.harness.support.ws;

import cz.obmerel.test.harness.support.util.Level;
import cz.obmerel.test.harness.support.util.RequestPoll;

import java.util.function.Function;

public interface WsRequest<RESP> {

    RESP send();

    RequestPoll<RESP> pollUntil(Function<RESP, Object> condition);

    WsRequest<RESP> log(String message, Function<RESP, Object>... extractors);

    WsRequest<RESP> log(Level level, String message, Function<RESP, Object> ...extractors);

}
