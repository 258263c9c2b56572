/*
 * Container letting IosWait repeat on a method or type; getAnnotationsByType unwraps it in both
 * IosBuilders lookups.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface IosWaits {

    IosWait[] value();
}
