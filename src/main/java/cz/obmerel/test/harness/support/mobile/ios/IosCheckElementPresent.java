/*
 * Method annotation, not repeatable, naming an element whose presence IosBuilders checks; with
 * isStringDynamicXpath, the element is built from the method arguments.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IosCheckElementPresent {

    String value();

    MobileLookup by() default MobileLookup.DEFAULT;

    boolean isStringDynamicXpath() default false;
}
