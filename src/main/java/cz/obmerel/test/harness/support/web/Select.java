/*
 * Repeatable runtime method annotation with a value string, a lookup type defaulting to DEFAULT, a
 * default Wait and a selectByOrder flag that is off by default.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Selects.class)
public @interface Select {
    String value();
    Lookup by() default Lookup.DEFAULT;
    Wait andWait() default @Wait;
    boolean selectByOrder() default false;
}
