package cz.obmerel.test.harness.support.mwf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used with MWF builders to define API versions for specific environments.
 * If the annotation is missing or specific environment is not defined {@code 001} is used.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiVersion {

    /**
     * Each value is returned as is by the MWF builder factory when the configured environment type
     * matches, compared case-insensitively.
     */
    String versionTST3() default "001";

    String versionTST1() default "001";

    String versionPPE() default "001";

    String versionEDU() default "001";

}
