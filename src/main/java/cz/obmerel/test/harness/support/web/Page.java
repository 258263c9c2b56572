/*
 * Runtime method annotation naming a WebFlow class, with optional path and url strings that are
 * both empty by default.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Page {
    Class<? extends WebFlow<?>> value();
    String path() default "";
    String url() default "";
}
