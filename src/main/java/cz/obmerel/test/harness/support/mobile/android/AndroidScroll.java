package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.Direction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scroll wrapper to DRY the {@link MobileFlow} methods down
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidScroll {

    /**
     * Type of Scroll action, defaults to {@link Direction#DEFAULT}
     *
     * @return the value
     */
    Direction direction() default Direction.DEFAULT;

    /**
     * xpath of element that needs to be visible
     *
     * @return the value
     */
    String untilElementPresent() default "";

    /**
     * Click on the {@link AndroidScroll#untilElementPresent()} element after scrolling?
     *
     * @return the boolean
     */
    boolean andClick() default false;

    /**
     * Method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;

}
