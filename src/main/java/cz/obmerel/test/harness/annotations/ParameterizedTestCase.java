/*
 * Composed method annotation that makes the method a JUnit parameterized test, so it still needs
 * an argument source, and adds a name and environments.
 */
package cz.obmerel.test.harness.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.params.ParameterizedTest;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ParameterizedTest
public @interface ParameterizedTestCase {
    String name() default "";
    /**
     * Defaults exclude TST3 and LIVE.
     */
    Environment[] environments() default {Environment.DEV, Environment.TST1, Environment.PPE, Environment.EDU, Environment.FVE};
}
