package cz.obmerel.test.harness.support.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Enforce a fixed value for a property.
 *
 * <p>When a property method is annotated as {@code Value}, it returns the predefined value converted to the method's
 * return type. Note that this will not work for default implemented properties, because they are always
 * preferred.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Value {
    /**
     * Converted to the method's return type; conversion is done by commons-beanutils ConvertUtils.
     */
    String value();
}
