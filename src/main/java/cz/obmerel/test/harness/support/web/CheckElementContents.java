/*
 * Container for the repeatable CheckElementContent; several of them on one method are grouped into
 * this array.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckElementContents {
    CheckElementContent[] value();
}
