package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable through TypeIntos; jsType selects script-based typing.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(TypeIntos.class)
public @interface TypeInto {
    String value();
    boolean jsType() default false;
    /**
     *
     * Whether to clear input or not (otherwise text is added to end of current input)
     */
    boolean clear() default false;
    /**
     * The wait applied after typing; it defaults to a plain Wait.
     */
    Wait andWait() default @Wait;
    Lookup by() default Lookup.DEFAULT;

    /**
     * Applies only for method TypeInto::value() and TypeInto::and* as Lookup.XPATH.
     * Whether value of xpath (element locator) has dynamic part to be replaced by {@link StoreAccessor#getDynamicPathPart()}.
     */
    boolean isStringDynamicXpath() default false;
}
