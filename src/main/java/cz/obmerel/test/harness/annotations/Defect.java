/*
 * Runtime-visible, repeatable method annotation holding a required string value and a list of
 * environments; several uses on one method are wrapped in Defects.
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
@Documented
@Repeatable(Defects.class)
public @interface Defect {
    String value();
    /**
     * Defaults to every environment except TST3 and LIVE.
     */
    Environment[] environments() default {Environment.DEV, Environment.TST1, Environment.PPE, Environment.EDU, Environment.FVE};
}
