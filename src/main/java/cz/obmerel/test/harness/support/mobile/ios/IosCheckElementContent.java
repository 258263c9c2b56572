/*
 * Repeatable method annotation naming an element whose content IosBuilders checks through the
 * shared content-check helper.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(IosCheckElementContents.class)
public @interface IosCheckElementContent {

    String value();

    /**
     * Selects how value is resolved into an element.
     */
    MobileLookup by() default MobileLookup.DEFAULT;
}
