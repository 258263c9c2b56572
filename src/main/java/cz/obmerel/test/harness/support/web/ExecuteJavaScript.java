/*
 * Repeatable runtime method annotation holding one script string; several on one method are
 * grouped into ExecuteJavaScripts.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ExecuteJavaScripts.class)
public @interface ExecuteJavaScript {
    String value();
}
