/*
 * Base for MWF request builder interfaces. send returns the response, and log and pollUntil take
 * evaluators over it. The proxy reads RESP, the second type argument, to build that response.
 */
package cz.obmerel.test.harness.support.mwf;

import cz.obmerel.test.harness.support.util.Builder;
import cz.obmerel.test.harness.support.util.Level;
import cz.obmerel.test.harness.support.util.RequestPoll;

import java.util.function.Function;

public interface MwfRequest<B, RESP> extends Builder<B> {

    RESP send();

    RequestPoll<RESP> pollUntil(Function<RESP, Object> evaluator);

    B log(String message, Function<RESP, Object> ...evaluators);

    B log(Level level, String message, Function<RESP, Object> ...evaluators);

}
