package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Simulates a {@link Key} press to invoke some action typically on this flow's relevant screen(s).
 *
 * @see KeyPresses
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(KeyPresses.class)
public @interface KeyPress {
    /**
     * Repeated presses are performed in declaration order.
     */
    Key value();
}
