package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} method to perform check that element is present
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidCheckElementPresent {

    /**
     * Xpath of the Checked element
     *
     * @return the value
     */
    String value();

    /**
     * Method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;

    /**
     * Whether the xpath of the checked element is completed with the method arguments.
     *
     * @return the checked string is a dynamic xpath?
     */
    boolean isStringDynamicXpath() default false;
}
