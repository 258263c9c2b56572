/*
 * Method annotation, not repeatable, for a scroll in the given direction toward
 * untilElementPresent; when andClick is true, that element is then clicked with the same lookup.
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
public @interface IosScroll {

    Direction direction();

    String untilElementPresent() default "";

    boolean andClick() default false;

    MobileLookup by() default MobileLookup.DEFAULT;
}
