package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Green screen annotation to store some text from a concrete position.
 */
@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(StoreContents.class)
public @interface StoreContent {
    // Key under which the read text is stored in the harness.
    String storeKey();
    int row() default 1;
    int column() default 1;
    // The default 0 yields blank content and thus an error.
    int length() default 0;
}
