package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} method to perform click on specified element
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AndroidClicks.class)
public @interface AndroidClick {

    /**
     * Xpath of the Clicked element
     *
     * @return the value
     */
    String value() default "";

    /**
     * {@link AndroidWait} to apply after the click
     *
     * @return the value
     */
    AndroidWait andWait() default @AndroidWait;

    /**
     * the method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;

    /**
     * Whether the xpath of the Clicked element is completed with the method arguments.
     *
     * @return the checked string is a dynamic xpath?
     */
    boolean isStringDynamicXpath() default false;
}
