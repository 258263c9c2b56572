package cz.obmerel.test.harness.support.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Generate property annotation for data providers.
 *
 * <p>The annotated {@link DataProvider} method returns the value produced by the harness generator of the given
 * {@link GeneratorType}; the method arguments are passed to the generator.</p>
 *
 * <p>Default implemented methods are preferred over this annotation.</p>
 *
 * @see Generator
 * @see GeneratorType
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Generate {
    /**
     * The generator kind that the harness resolves and calls.
     */
    GeneratorType value();
    /**
     * Builders does not pass this to the generator; only the method arguments reach it.
     */
    String[] params() default {};
}
