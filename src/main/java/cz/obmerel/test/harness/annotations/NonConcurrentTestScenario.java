/*
 * Composed class annotation bundling the JUnit 4 JUnitPlatform runner, one shared test instance
 * per class and HarnessJunit5Extension, with no parallel execution mode set.
 */
package cz.obmerel.test.harness.annotations;

import cz.obmerel.test.harness.HarnessJunit5Extension;
import cz.obmerel.test.harness.data.Browser;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.runner.JUnitPlatform;
import org.junit.runner.RunWith;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RunWith(JUnitPlatform.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(HarnessJunit5Extension.class)
public @interface NonConcurrentTestScenario {
    String name() default "";
    /**
     * Defaults to the MS_EDGE and GOOGLE_CHROME browsers.
     */
    Browser[] browsers() default {Browser.MS_EDGE, Browser.GOOGLE_CHROME};
}
