/*
 * Marks a REST request interface as sent by GET to this path template; Post takes precedence.
 */
package cz.obmerel.test.harness.support.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Get {
    String value();
}
