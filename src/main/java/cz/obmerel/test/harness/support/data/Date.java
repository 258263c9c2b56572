package cz.obmerel.test.harness.support.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Date property enhancer for data providers.
 *
 * If you annotate a property as follows:
 *
 * <pre>
 * &#064;Date(dayOfMonth = 9, month = 10, year = 2014, minusDays = 5)
 * </pre>
 *
 * ...and call it, the result will be 4.10.2014.
 *
 * If {@link #year()} is left at 0, the current date is taken as the base; otherwise {@link #month()} and
 * {@link #dayOfMonth()} must be set as well.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Date {
    /**
     * Days added to the base date; applied before minusDays.
     */
    int plusDays() default 0;
    int minusDays() default 0;
    int dayOfMonth() default 0;
    int month() default 0;
    /**
     * 0 means today is the base date; month and day are then ignored.
     */
    int year() default 0;
}
