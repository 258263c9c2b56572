package cz.obmerel.test.harness.support.mobile.ios;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holder that Java uses when IosTypeInto is repeated.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IosTypeIntos {

    IosTypeInto[] value();
}
