/*
 * Container for repeated EnableIfSet annotations; its retention and target must stay compatible
 * with EnableIfSet for the repetition to compile.
 */
package cz.obmerel.test.harness.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EnableIfSets {
    EnableIfSet[] value();
}
