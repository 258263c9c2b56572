/*
 * Runtime annotation for methods or types that names an element locator and a second locator,
 * valueToFail. It also has a lookup kind, a dynamic-xpath flag and a 20-second default timeout.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface WaitOrFailOnErrorElement {

    String value();

    String valueToFail();

    int waitSecondsForElement() default 20;

    Lookup by() default Lookup.DEFAULT;

    boolean isStringDynamicXpath() default false;

}
