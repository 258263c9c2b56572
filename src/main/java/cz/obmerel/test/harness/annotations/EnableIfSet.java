/*
 * Repeatable runtime method annotation holding one required globalKey string; Java groups several
 * of them on one method into EnableIfSets.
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
@Repeatable(EnableIfSets.class)
@Documented
public @interface EnableIfSet {
    String globalKey();
}
