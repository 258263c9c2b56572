/*
 * Container for repeated Log annotations; getAnnotationsByType unwraps it on flow types and
 * methods, logging each entry in turn.
 */
package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Logs {
    Log[] value();
}
