package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.Keys;

/**
 * Repeatable through KeyPresses; the keys are listed in the order they are pressed.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(KeyPresses.class)
public @interface KeyPress {
    Keys[] value();

    /**
     * Whether to press the list of keys as is or to press and hold the keys,
     * each key after other in order of list content
     * and then release all in reverse order
     */
    boolean chord() default false;
    /**
     * The wait applied after the keys are pressed.
     */
    Wait andWait() default @Wait;
}
