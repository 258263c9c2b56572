/*
 * Container that lets IosClick repeat; getAnnotationsByType unwraps it for IosBuilders.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IosClicks {

    IosClick[] value();
}
