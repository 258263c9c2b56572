/*
 * Wait settings passed unchanged to the shared wait helper; allowed on methods and on builder
 * interfaces, where processClassAnnotations reads them without method arguments.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.web.Until;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(IosWaits.class)
public @interface IosWait {

    // Empty by default, which is what the nested andWait defaults of IosClick and IosTypeInto
    // carry.
    String[] value() default {};

    int waitSecondsForElement() default 20;

    int explicitWaitSeconds() default 0;

    MobileLookup by() default MobileLookup.DEFAULT;

    Until until() default Until.PRESENT_IN_DOM;

    boolean isStringDynamicXpath() default false;
}
