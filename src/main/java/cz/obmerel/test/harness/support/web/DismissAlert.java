/*
 * Runtime method annotation with a required wait in seconds for an alert and an expected text that
 * is empty by default.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DismissAlert {
    int waitSecondsForAlert();
    String expectedAlertText() default "";
}
