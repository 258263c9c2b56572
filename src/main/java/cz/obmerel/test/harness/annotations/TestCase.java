/*
 * Composed JUnit test marker usable on methods or on further annotations, carrying a name and
 * target environments.
 */
package cz.obmerel.test.harness.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.Test;

@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Test
public @interface TestCase {
    String name() default "";
    // Default covers every environment except TST3 and LIVE, the same set as ParameterizedTestCase
    // and Defect.
    Environment[] environments() default {Environment.DEV, Environment.TST1, Environment.PPE, Environment.EDU, Environment.FVE};
}
