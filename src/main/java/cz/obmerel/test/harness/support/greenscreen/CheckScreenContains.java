package cz.obmerel.test.harness.support.greenscreen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Green screen annotation to check the text at a concrete position.
 *
 * It differs from {@link StoreContent} and {@link Log} in that it does not store the content anywhere but instead
 * compares the characters on the screen to the expected text and throws an error if the comparison fails.
 *
 * <p>On a method, if {@link #text()} is left empty, the next method argument (converted to a {@link String}) is used
 * as the expected text. The arguments are consumed in the order of the {@code CheckScreenContains} annotations and
 * all of them must be consumed. On a type, {@link #text()} must be specified.</p>
 *
 * <p>Consider the following example:</p>
 *
 * <pre>
 * &#064;CheckScreenContains(row = 1, column = 1, text = "MAIN MENU")
 * &#064;StoreContent(storeKey = STATUS, row = 2, column = 1, length = 20)
 * &#064;CheckScreenContains(row = 21, column = 57)
 * &#064;CheckScreenContains(row = 22, column = 57)
 * &#064;KeyPress(Key.ENTER)
 * NextScreen confirm(String first, String second);
 * </pre>
 *
 * <p>The first check uses the explicit text, the two following checks take {@code first} and {@code second}
 * respectively.</p>
 */
@Target({ ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ChecksScreenContains.class)
public @interface CheckScreenContains {
    // Rows and columns are passed to the endpoint as given.
    int row() default 1;
    int column() default 1;
    // Blank on a method means the next argument is used; on a type it is rejected.
    String text() default "";
}
