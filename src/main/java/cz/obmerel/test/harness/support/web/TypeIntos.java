/*
 * Runtime-visible annotation for methods that groups several TypeInto annotations into one array,
 * readable by reflection.
 */
package cz.obmerel.test.harness.support.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeIntos {
    TypeInto[] value();
}
