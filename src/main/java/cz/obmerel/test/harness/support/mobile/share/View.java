/*
 * Runtime method annotation naming the flow class that handleView builds as the result, checked
 * before the return type.
 */
package cz.obmerel.test.harness.support.mobile.share;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface View {
    Class<? extends MobileFlow<?>> value();
}
