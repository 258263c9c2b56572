package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable through FileUploads; value may be resolved on the file system or on the classpath.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(FileUploads.class)
public @interface FileUpload {
    /**
     *
     * Value can either be an absolute path or a relative path from system property "user.dir".
     * Can be resolved on file system or on classpath.
     */
    String value();

    /**
     *
     * Whether to clear input or not (otherwise text is added to end of current input)
     */
    boolean clear() default false;
    /**
     * The wait applied after the upload; it defaults to a plain Wait.
     */
    Wait andWait() default @Wait;
    /**
     * Locator type for the target input element.
     */
    Lookup by() default Lookup.DEFAULT;

    /**
     * Applies only for method FileUpload::value() and FileUpload::and* as Lookup.XPATH.
     * Whether value of xpath (element locator) has dynamic part to be replaced by {@link StoreAccessor#getDynamicPathPart()}.
     */
    boolean isStringDynamicXpath() default false;
}
