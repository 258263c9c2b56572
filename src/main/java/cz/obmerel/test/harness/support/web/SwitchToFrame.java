/*
 * Runtime method annotation holding a frame locator string and its lookup type, which defaults to
 * DEFAULT.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SwitchToFrame {
    String value();
    Lookup by() default Lookup.DEFAULT;
}
