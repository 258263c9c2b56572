package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.Direction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} object method to perform selection from a dropdown-style select element
 *
 * <p>
 * When the method is run, the select element is opened and the value given by the first method parameter is selected.
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidSelect {

    /**
     * xpath of the select element
     *
     * @return the value
     */
    String value();

    /**
     * direction of scrolling to a select-able value, defaults to {@link Direction#DEFAULT}
     *
     * @return the value
     */
    Direction scrollToValue() default Direction.DEFAULT;

    /**
     * method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;

}
