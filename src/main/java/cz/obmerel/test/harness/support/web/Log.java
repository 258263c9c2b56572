package cz.obmerel.test.harness.support.web;

import cz.obmerel.test.harness.support.util.Level;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allowed on both methods and types and repeatable through Logs; the level defaults to INFO.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Logs.class)
public @interface Log {
    Level level() default Level.INFO;
    String value();
    Lookup by() default Lookup.DEFAULT;

    /**
     * Primarily intended for logging element content.
     * String template of message to be formatted by element message.
     * It's possible to pass prefix and/or suffix for better visual appeal.
     *
     * e.g. {@code template="foo{}bar"}
     */
    String template() default "{}";
}
