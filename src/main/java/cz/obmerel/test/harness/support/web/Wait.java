/*
 * Runtime annotation for methods or types that describes an element wait: locator strings, a
 * 20-second default element timeout, an explicit wait defaulting to zero, a lookup kind and a
 * target condition. It is repeatable through Waits.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Waits.class)
public @interface Wait {

    String[] value() default {};

    int waitSecondsForElement() default 20;

    int explicitWaitSeconds() default 0;

    Lookup by() default Lookup.DEFAULT;

    Until until() default Until.PRESENT_IN_DOM;

    boolean isStringDynamicXpath() default false;
}
