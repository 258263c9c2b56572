package cz.obmerel.test.harness.support.web;

import java.util.function.Function;

/**
 * Fluid API builder generic interface.
 * Provides interruptor method for implementation which is intended to be used in DSL strings.
 */
@FunctionalInterface
public interface Builder {
    /**
     * Interruptor method which provides the function 'in' argument to function output.
     * This method is intended to break the DSL building chain and perform an own logic.
     *
     * @param function function to be applied
     * @param <S> The type expected in function as input argument
     * @param <T> The type expected in function as output argument
     * @return Result of function processing
     */
    <S, T> T then(Function<S, T> function);
}
