package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be attached to {@link MobileFlow} object method to perform typing into specified element
 *
 * <p>
 * It can be applied to multiple method parameters, using the one method to enter multiple values (for example login, password).
 * When the method is run, each of the string parameters is entered in an input element value or text.
 *
 * @see MobileFlow
 * @see MobileEndpoint
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AndroidTypeIntos.class)
public @interface AndroidTypeInto {

    /**
     * xpath of the Typed element
     *
     * @return the value
     */
    String value();

    /**
     * clear the element before send keys?
     *
     * @return the boolean
     */
    boolean clear() default false;

    /**
     * Hide Keyboard after type?
     *
     * @return the boolean
     */
    boolean hideKeyboardAfterType() default true;

    /**
     * {@link AndroidWait} to apply after the typing
     *
     * @return the value
     */
    AndroidWait andWait() default @AndroidWait;

    /**
     * method of lookup (id or xpath). Defaults to {@link MobileLookup#DEFAULT}
     *
     * @return the value
     */
    MobileLookup by() default MobileLookup.DEFAULT;
}
