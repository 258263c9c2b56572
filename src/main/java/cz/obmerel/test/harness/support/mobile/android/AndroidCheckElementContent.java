package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} method to perform check that element has the expected text.
 * <p>
 * When used on method, the method's argument is compared to content of the element.
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AndroidCheckElementContents.class)
public @interface AndroidCheckElementContent {

    /**
     * Xpath of element to be tested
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
}
