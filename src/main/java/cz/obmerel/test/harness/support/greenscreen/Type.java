package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Green screen annotation to type a text to the position specified by row and column. If {@link #text()} is left
 * empty, the next method argument is typed.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Types.class)
public @interface Type {
    /**
     * Row and column are required because typing has no sensible default position.
     */
    int row();
    int column();
    String text() default "";
}
