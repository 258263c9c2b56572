package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.web.Until;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} object or its method to perform wait operation on an element.
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AndroidWaits.class)
public @interface AndroidWait {

    /**
     * Xpath (if defined) to wait for
     *
     * @return the value
     */
    String[] value() default {};

    /**
     * How long to wait for the Element (default 20s)
     *
     * @return the value
     */
    int waitSecondsForElement() default 20;

    /**
     * How much to wait regardless of the Element status
     *
     * @return the value
     */
    int explicitWaitSeconds() default 0;

    /**
     * The method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;

    /**
     * what to wait for on the element?
     *
     * @return the {@link Until} enum value
     */
    Until until() default Until.PRESENT_IN_DOM;

    /**
     * should the value be interpreted as a dynamic xpath?
     *
     * @return the checked string is dynamic xpath
     */
    boolean isStringDynamicXpath() default false;

}
