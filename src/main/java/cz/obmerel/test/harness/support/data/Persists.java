package cz.obmerel.test.harness.support.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotation to signalize the end of property specification and that its parent entity is persisted.
 *
 * <p>Once a method annotated this way has been called on a {@link DataProvider}, any later call of a method beginning
 * with {@code with} fails with an {@link IllegalStateException}. The annotated method itself still needs a default
 * implementation or another annotation to produce its result.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Persists {
}
