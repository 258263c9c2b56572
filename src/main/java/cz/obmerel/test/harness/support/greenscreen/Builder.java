package cz.obmerel.test.harness.support.greenscreen;

import java.util.function.Function;

/**
 * A support interface meant to be extended in order to facilitate the creation of fluent Builder APIs.
 */
@FunctionalInterface
public interface Builder {

    /**
     * A convenience method invoking the passed in {@code logic} callback on the current instance.
     *
     * @param logic the logic to be executed
     * @param <S> the {@code logic} parameter type
     * @param <T> the return type from the logic execution
     * @return the return value from {@code logic}
     */
    <S, T> T then(Function<S, T> logic);
}
