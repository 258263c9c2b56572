package cz.obmerel.test.harness.support.greenscreen;

import cz.obmerel.test.harness.support.util.Level;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs green screen content with optional formatting. The text of {@link #length()} characters at {@link #row()} and
 * {@link #column()} is logged at {@link #level()} using {@link #template()}, where {@code {}} stands for the content.
 * Blank content causes an error.
 */
@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Logs.class)
public @interface Log {
    Level level() default Level.INFO;
    int row() default 1;
    int column() default 1;
    // The default 0 reads no text, which leads to a blank-content error, so set a length.
    int length() default 0;
    // The template and content are passed to the harness log call.
    String template() default "{}";
}
