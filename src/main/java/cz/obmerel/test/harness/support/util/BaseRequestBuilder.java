/*
 * Shared call handlers for proxy-based request builders; each handler checks the invoked method's
 * name and returns an empty Optional when it does not match. The option handlers store state on
 * this instance (response loggers, extractor, delay, retry count) and return the proxy so calls
 * can be chained. The check handlers run a poll through the subclass's doSend. pollUntil must be
 * called before isNull, isNotNull or isEqual, because the poll applies the stored extractor to
 * every response.
 */
package cz.obmerel.test.harness.support.util;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.exception.HarnessException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

abstract public class BaseRequestBuilder<RESP> {
    protected final StoreAccessor harness;

    private Function<RESP, Object> pollElementExtractor;
    /**
     * Defaults: up to 10 attempts, 500 ms apart.
     */
    private int pollDelay = 500;
    private int pollRetries = 10;
    protected List<Consumer<RESP>> responseLoggers = new ArrayList<>();

    public BaseRequestBuilder(StoreAccessor harness) {
        this.harness = harness;
    }

    /**
     * Two call shapes are told apart by the first parameter type: (Level, message, extractors), or
     * (message, extractors) logged at INFO. The queued consumer applies every extractor to a
     * response and passes the results as the message arguments.
     */
    protected Optional<?> handleLog(Object proxy, Method method, Object[] args) {
        return
            Optional.of(method)
            .filter(m -> "log".equals(m.getName()))
            .map(m -> {
                if (Level.class.equals(m.getParameterTypes()[0])) {
                    return Triple.of((Level)args[0], (String)args[1], (Function<RESP, Object>[])args[2]);
                } else {
                    return Triple.of(Level.INFO, (String)args[0], (Function<RESP, Object>[])args[1]);
                }
            })
            .map(t -> {
                responseLoggers.add(r -> harness.log(t.getLeft(), t.getMiddle(), Arrays.stream(t.getRight()).map(a -> a.apply(r)).toArray()));
                return proxy;
            });
    }

    /**
     * Matches only when the first argument is a Function; that function receives the proxy and its
     * result is returned, with a null result giving an empty Optional.
     */
    protected Optional<Object> handleThen(Object proxy, Method method, Object[] args) {
        return
            Optional.of(method)
                .filter(m -> "then".equals(m.getName()))
                .filter(m -> ArrayUtils.isNotEmpty(args))
                .map(m -> args[0])
                .filter(Function.class::isInstance)
                .map(Function.class::cast)
                .map(f -> f.apply(proxy));
    }

    protected Optional<Object> handlePollUntil(Object proxy, Method method, Object[] args) {
        return
            Optional.of(method)
                .filter(m -> "pollUntil".equals(m.getName()))
                .map(m -> {
                    pollElementExtractor = (Function<RESP, Object>) args[0];
                    return proxy;
                });
    }

    protected Optional<Object> handlePollDelay(Object proxy, Method method, Object[] args) {
        return
            Optional.of(method)
                .filter(m -> "retryDelayMillis".equals(m.getName()))
                .map(m -> {
                    pollDelay = (int) args[0];
                    return proxy;
                });
    }

    protected Optional<Object> handlePollRetries(Object proxy, Method method, Object[] args) {
        return
            Optional.of(method)
                .filter(m -> "maxRetries".equals(m.getName()))
                .map(m -> {
                    pollRetries = (int) args[0];
                    return proxy;
                });
    }

    /**
     * Picks the check by method name; isEqual compares its own first argument with the extracted
     * value. Any other name gives an empty Optional without polling.
     */
    protected Optional<RESP> handlePollEvalFunction(Object proxy, Method method, Object[] args) {
        return
            Stream.of(
                Pair.<String, Supplier<Function<Object, Boolean>>>of("isNull", () -> Objects::isNull),
                Pair.<String, Supplier<Function<Object, Boolean>>>of("isNotNull", () -> Objects::nonNull),
                Pair.<String, Supplier<Function<Object, Boolean>>>of("isEqual", () -> o -> Objects.equals(args[0], o))
            )
            .filter(p -> method.getName().equals(p.getLeft()))
            .findFirst()
            .map(Pair::getRight)
            .map(Supplier::get)
            .map(f -> doPoll(proxy, f));
    }

    private RESP doPoll(Object proxy, Function<Object, Boolean> evalFunction) {
        // The seed 0 is sent at once, and each later element comes from delay, so every attempt
        // after the first waits pollDelay ms. With 10 retries and 500 ms that is at most 10 sends
        // and 4.5 s of sleeping, and findFirst stops at the first response that passes. An empty
        // doSend result still uses up an attempt; with pollRetries 0 nothing is sent and the
        // exception is thrown.
        return
            Stream
                .iterate(0, this::delay)
                .limit(pollRetries)
                .map(i -> doSend(proxy))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(res ->  {
                    // A false check is logged and the stream moves on to the next attempt.
                    Boolean result = pollElementExtractor.andThen(evalFunction).apply(res);
                    if (!result) {
                        harness.log(Level.INFO, "Poll unsuccessful (response was: {})", res.toString());
                    }
                    return result;
                })
                .findFirst()
                .orElseThrow(() -> new HarnessException(String.format("Poll failed. Tried %d time(s) with delay %d", pollRetries, pollDelay)));
    }

    protected abstract Optional<RESP> doSend(Object proxy);

    private int delay(int i) {
        try {
            TimeUnit.MILLISECONDS.sleep(pollDelay);
        } catch (InterruptedException e) {
        }
        return i;
    }
}
