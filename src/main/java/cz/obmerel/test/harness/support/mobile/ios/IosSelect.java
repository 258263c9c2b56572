/*
 * Method annotation that clicks the value element, scrolls by scrollToValue toward a value taken
 * from the first argument, then clicks that value by name; only UP and DOWN scroll.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.Direction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IosSelect {

    String value();

    Direction scrollToValue() default Direction.DEFAULT;

    MobileLookup by() default MobileLookup.DEFAULT;

    boolean jsScroll() default false;
}
