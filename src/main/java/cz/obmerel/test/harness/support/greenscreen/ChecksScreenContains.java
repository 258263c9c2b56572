/*
 * Container for repeated CheckScreenContains annotations; getAnnotationsByType unwraps it, so
 * Builders runs every check, on a flow type or method, in declared order.
 */
package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrapper annotation for {@link CheckScreenContains}.
 */
@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ChecksScreenContains {
    CheckScreenContains[] value();
}
