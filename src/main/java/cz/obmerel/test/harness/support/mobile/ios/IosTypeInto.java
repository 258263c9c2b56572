/*
 * Repeatable method annotation that types the method argument at the same position into the value
 * element, optionally clearing the element first.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.connectors.mobile.ios.HideIosKeyboardButton;
import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(IosTypeIntos.class)
public @interface IosTypeInto {

    String value();

    boolean clear() default false;

    /**
     * When true, the default, the keyboard is hidden with hideButton after typing and before
     * andWait runs.
     */
    boolean hideKeyboardAfterType() default true;

    HideIosKeyboardButton hideButton() default HideIosKeyboardButton.DONE;

    IosWait andWait() default @IosWait;

    MobileLookup by() default MobileLookup.DEFAULT;
}
