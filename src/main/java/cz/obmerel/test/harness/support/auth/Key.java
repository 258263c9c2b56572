/*
 * Runtime-retained annotation for method parameters carrying one string value, readable through
 * reflection.
 */
package cz.obmerel.test.harness.support.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {

  String value();
}
