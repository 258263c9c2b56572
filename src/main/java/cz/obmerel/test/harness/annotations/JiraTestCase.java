/*
 * Repeatable runtime method annotation holding a required id and an optional project, empty by
 * default; repeated uses are collected into JiraTestCases.
 */
package cz.obmerel.test.harness.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(JiraTestCases.class)
@Documented
public @interface JiraTestCase {
    String id();
    String project() default "";
}
