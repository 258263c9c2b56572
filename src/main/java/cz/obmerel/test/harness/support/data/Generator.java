package cz.obmerel.test.harness.support.data;

import cz.obmerel.test.harness.context.StoreAccessor;

/**
 * Generator of test data.
 *
 * @see DataProvider
 * @see Generate
 * @see GeneratorType
 */
public interface Generator<T> {
    T generate(StoreAccessor harness, Object... params);

    /**
     * Calls the full form with a null harness, so implementations must tolerate that.
     */
    default T generate(Object... params) {
        return generate(null, params);
    }
}
