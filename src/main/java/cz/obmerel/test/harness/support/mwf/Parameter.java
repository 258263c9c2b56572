/*
 * Ties a method to a named MWF parameter: request setters store its value, and response getters
 * read it.
 */
package cz.obmerel.test.harness.support.mwf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    boolean required() default false;
}
