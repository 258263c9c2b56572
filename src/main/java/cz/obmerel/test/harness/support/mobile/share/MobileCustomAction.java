/*
 * Runtime method marker; doCustomAction runs a marked method's body only when that method is
 * default.
 */
package cz.obmerel.test.harness.support.mobile.share;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MobileCustomAction {
}
