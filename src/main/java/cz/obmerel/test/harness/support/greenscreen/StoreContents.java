/*
 * Container for repeated StoreContent annotations; getAnnotationsByType unwraps it on flow types
 * and methods, storing each screen region under its key.
 */
package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrapper annotation for {@link StoreContent}.
 */
@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreContents {
    StoreContent[] value();
}
