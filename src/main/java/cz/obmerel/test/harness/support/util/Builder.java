/*
 * Lets a fluent chain pass itself to a function and return its result.
 */
package cz.obmerel.test.harness.support.util;

import java.util.function.Function;

@FunctionalInterface
public interface Builder<B> {
    <T> T then(Function<B, T> function);
}
