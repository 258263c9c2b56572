package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation saves the content of the specified Element into a return value of the method.
 *
 * <p>
 * A {@link MobileFlow} method annotated by this method retrieves the contents of an element and
 * returns the value as a String.
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidGetElementContent {

    /**
     * Xpath of the element to be read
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
