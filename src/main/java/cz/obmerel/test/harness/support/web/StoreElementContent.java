package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable through StoreElementContents and allowed on types; stores the element content under
 * storeKey.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(StoreElementContents.class)
public @interface StoreElementContent {
    /**
     * A key under which the value will be stored.
     */
    String storeKey();

    String value();

    Lookup by() default Lookup.DEFAULT;

    /**
     * Applies only for method StoreElementContent::value() as Lookup.XPATH.
     * Whether value of xpath (element locator) has dynamic part to be replaced by {@link StoreAccessor#getDynamicPathPart()}.
     */
    boolean isStringDynamicXpath() default false;
}
