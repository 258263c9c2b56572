/*
 * Default hooks for objects timed by PerformanceWrapper: its proxy intercepts publishReport by
 * name, so this logging default runs only on unwrapped objects, and its handler calls
 * getPerformanceReportKey to label each sample.
 */
package cz.obmerel.test.harness.performance;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.support.util.Level;

import java.lang.reflect.Method;

public interface PerformanceAware {

    default void publishReport(StoreAccessor harness) {
        harness.log(Level.WARN,
            "Performance report could not be published as the method was not run through the PerformanceWrapper");
    }

    default String getPerformanceReportKey(Object proxy, Method method, Object[] args) {
        return method.getName();
    }
}
