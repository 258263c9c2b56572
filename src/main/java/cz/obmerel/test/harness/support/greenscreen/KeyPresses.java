/*
 * Container for repeated KeyPress annotations; doKeyPress reads them through getAnnotationsByType
 * and presses each key in declared order.
 */
package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A wrapper for {@link KeyPress}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyPresses {
    KeyPress[] value();
}
