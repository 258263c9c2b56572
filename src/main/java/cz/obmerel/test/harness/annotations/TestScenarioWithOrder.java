/*
 * Class annotation like TestScenario, but its methods run on one thread in @Order sequence, so
 * later steps can rely on state left in the shared per-class instance.
 */
package cz.obmerel.test.harness.annotations;

import cz.obmerel.test.harness.HarnessJunit5Extension;
import cz.obmerel.test.harness.data.Browser;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;
import org.junit.platform.runner.JUnitPlatform;
import org.junit.runner.RunWith;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RunWith(JUnitPlatform.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Execution(ExecutionMode.SAME_THREAD)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(HarnessJunit5Extension.class)
public @interface TestScenarioWithOrder {
    String name() default "";
    Browser[] browsers() default {Browser.MS_EDGE, Browser.GOOGLE_CHROME};
}
