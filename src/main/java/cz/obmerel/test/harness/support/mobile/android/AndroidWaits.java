package cz.obmerel.test.harness.support.mobile.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for multiple {@link AndroidWait} annotations
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidWaits {

    /**
     * Annotation array
     *
     * @return the array
     */
    AndroidWait[] value();
}
