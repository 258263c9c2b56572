package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable; several uses on one method are wrapped in CheckElementContents.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(CheckElementContents.class)
public @interface CheckElementContent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    /**
     * Applies only for method CheckElementContent::value() as Lookup.XPATH.
     * Whether value of xpath (element locator) has dynamic part to be replaced by {@link StoreAccessor#getDynamicPathPart()}.
     */
    boolean isStringDynamicXpath() default false;
}
