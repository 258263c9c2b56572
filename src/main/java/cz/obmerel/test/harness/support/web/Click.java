package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable through Clicks; jsClick selects a script-based click, and andWait defaults to a plain
 * Wait.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Clicks.class)
public @interface Click {
    String value();
    boolean jsClick() default false;
    Wait andWait() default @Wait;
    Lookup by() default Lookup.DEFAULT;

    /**
     * Applies only for method Click::value() as Lookup.XPATH.
     * Whether value of xpath (element locator) has dynamic part to be replaced by {@link StoreAccessor#getDynamicPathPart()}.
     */
    boolean isStringDynamicXpath() default false;
}
