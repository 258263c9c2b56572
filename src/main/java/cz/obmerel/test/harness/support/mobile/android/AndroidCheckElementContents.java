package cz.obmerel.test.harness.support.mobile.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for multiple {@link AndroidCheckElementContent} annotations
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndroidCheckElementContents {

    /**
     * Annotation array
     *
     * @return the array
     */
    AndroidCheckElementContent[] value();
}
