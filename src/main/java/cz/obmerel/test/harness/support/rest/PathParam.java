/*
 * Marks a builder method whose first argument replaces the {value} placeholder in the Get or Post
 * path.
 */
package cz.obmerel.test.harness.support.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PathParam {
    String value();
}
