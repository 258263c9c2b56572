/*
 * Method annotation read by doIosGetElementContent, which returns the element's text and throws
 * HarnessException when that text is null or blank.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IosGetElementContent {

    String value();

    MobileLookup by() default MobileLookup.DEFAULT;
}
