/*
 * Repeatable method annotation for a click in IosBuilders; a blank value, the default, skips the
 * click and its andWait.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(IosClicks.class)
public @interface IosClick {

    String value() default "";

    /**
     * Runs after the click with the same method arguments; the default names no elements.
     */
    IosWait andWait() default @IosWait;

    MobileLookup by() default MobileLookup.DEFAULT;

    boolean isStringDynamicXpath() default false;
}
