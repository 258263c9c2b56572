/*
 * Static helpers that carry out the behaviour behind annotated mobile flow methods through a
 * MobileEndpoint: waiting for elements and sleeping, running default methods marked as custom
 * actions, scrolling in one direction, and checking element content. Element paths can be format
 * templates, which constructDynamicElement fills from the call arguments, using either String
 * arguments or DynamicPathPart values depending on a flag. The helpers keep no state and act only
 * through the endpoint they receive.
 */
package cz.obmerel.test.harness.support.mobile.share;

import cz.obmerel.test.harness.endpoints.MobileEndpoint;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.web.DynamicPathPart;
import cz.obmerel.test.harness.support.web.SelectByValue;
import cz.obmerel.test.harness.support.web.Until;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class AnnotationsBuilder {


    /**
     * Runs the element wait first and the fixed sleep second, and each runs only if its own
     * condition holds. For example, an empty value array with explicitWaitSeconds 3 only sleeps 3
     * seconds. value must not be null, since Optional.of rejects null.
     */
    protected static void doWait(String[] value, int waitSecondsForElement, MobileLookup by, Until until, int explicitWaitSeconds, boolean isStringDynamicXpath, MobileEndpoint endpoint, Object[] args) {
        Stream.of(
                Optional.of(value)
                        .filter(ArrayUtils::isNotEmpty)
                        .<Runnable>map(present -> () -> endpoint.waitForElementsToLoad(waitSecondsForElement, by, until, constructDynamicElements(present, isStringDynamicXpath, args))),
                Optional.of(explicitWaitSeconds)
                        .filter(s -> s > 0)
                        .<Runnable>map(s -> () -> endpoint.sleepSeconds(s))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(Runnable::run);
    }

    /**
     * Does nothing for a null method, a method without MobileCustomAction, or a method that is not
     * default. Only when both checks pass does the interface's own body run on the proxy.
     */
    protected static void doCustomAction(Object proxy, Method method, Object[] args) {
        Optional.ofNullable(method)
                .filter(m -> m.isAnnotationPresent(MobileCustomAction.class))
                .filter(Method::isDefault)
                .ifPresent(m -> Builders.invokeDefaultMethod(proxy, m, args));
    }

    /**
     * All eight candidates are built before the stream runs, so annotation and direction must not
     * be null, and findFirst runs at most one action. For each direction the scrollToElement
     * candidate comes before the plain scroll, so a non-empty untilElementPresent wins. DEFAULT
     * matches nothing, so no scroll happens.
     */
    protected static void doScroll(Direction direction, Annotation annotation, String untilElementPresent, MobileLookup by, MobileEndpoint endpoint) {
        Stream.of(
                Optional.of(annotation)
                        .filter(s -> Direction.LEFT == direction && StringUtils.isNotEmpty(untilElementPresent))
                        .<Runnable>map(s -> () -> endpoint.scrollToElement(Direction.LEFT, by, untilElementPresent)),
                Optional.of(direction)
                        .filter(Direction.LEFT::equals)
                        .<Runnable>map(d -> () -> endpoint.scroll(Direction.LEFT)),

                Optional.of(annotation)
                        .filter(s -> Direction.RIGHT == direction && StringUtils.isNotEmpty(untilElementPresent))
                        .<Runnable>map(s -> () -> endpoint.scrollToElement(Direction.RIGHT, by, untilElementPresent)),
                Optional.of(direction)
                        .filter(Direction.RIGHT::equals)
                        .<Runnable>map(d -> () -> endpoint.scroll(Direction.RIGHT)),

                Optional.of(annotation)
                        .filter(s -> Direction.UP == direction && StringUtils.isNotEmpty(untilElementPresent))
                        .<Runnable>map(s -> () -> endpoint.scrollToElement(Direction.UP, by, untilElementPresent)),
                Optional.of(direction)
                        .filter(Direction.UP::equals)
                        .<Runnable>map(d -> () -> endpoint.scroll(Direction.UP)),

                Optional.of(annotation)
                        .filter(s -> Direction.DOWN == direction && StringUtils.isNotEmpty(untilElementPresent))
                        .<Runnable>map(s -> () -> endpoint.scrollToElement(Direction.DOWN, by, untilElementPresent)),
                Optional.of(direction)
                        .filter(Direction.DOWN::equals)
                        .<Runnable>map(d -> () -> endpoint.scroll(Direction.DOWN))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .ifPresent(Runnable::run);
    }

    /**
     * Validates that the annotation and argument counts match. Then, if checkValue is not blank,
     * it compares the first argument's value with the content located through by. Each annotation
     * triggers one check, and every check uses args[0].
     */
    protected static void doCheckElementContent(Annotation[] annotations, String checkValue, MobileLookup by, MobileEndpoint endpoint, Method method, Object[] args) {

        checkAnnotationLength(annotations, method, args);
        Arrays.stream(annotations)
                .filter(check -> StringUtils.isNotBlank(checkValue))
                .forEach(check -> {
                    String value = getSelectValue(args[0]);
                    endpoint.checkElementContent(checkValue, value, by);
                });

    }

    /**
     * SelectByValue arguments yield their own value. Anything else goes through String.valueOf, so
     * a null argument becomes the text "null".
     */
    protected static String getSelectValue(final Object selectObject)
    {
        return selectObject instanceof SelectByValue ? ((SelectByValue) selectObject).getValue() : String.valueOf(selectObject);
    }

    /**
     * The given annotations are counted. For example, one annotation with zero or null args fails,
     * and one annotation with one arg passes.
     */
    protected static void checkAnnotationLength(Annotation[] annotations, Method method, Object[] args) {
        // An empty annotation array always passes, even when args is null.
        if(annotations.length > 0 && (args == null || annotations.length != args.length)) {
            throw new IllegalStateException("The number of arguments passed to a annotated method '" + method.getDeclaringClass()
                    .getSimpleName() + "#" + method.getName() + "' must match the annotation count!");
        }
    }

    protected static String constructDynamicElement(final String path, boolean isStringDynamicXpath, final Object[] args) {
        Optional<Object[]> dynamicXpath;
        if (isStringDynamicXpath) {
            dynamicXpath = Optional.ofNullable(args)
                    .map(a -> Arrays.stream(a)
                            .filter(String.class::isInstance)
                            .map(String.class::cast)
                            .toArray());
        } else {
            dynamicXpath = Optional.ofNullable(args).map(a -> Arrays.stream(a)
                    .filter(DynamicPathPart.class::isInstance)
                    .map(DynamicPathPart.class::cast)
                    .map(DynamicPathPart::getValue)
                    .toArray());
        }

        return dynamicXpath
                .map(a -> String.format(path, a))
                .orElse(path);
    }

    /**
     * Applies constructDynamicElement to each path in order, so every path is filled from the same
     * filtered arguments.
     */
    private static String[] constructDynamicElements(final String [] path, boolean isStringDynamicXpath, final Object[] args) {
        return Arrays.stream(path)
                .map(p -> constructDynamicElement(p, isStringDynamicXpath, args))
                .toArray(String[]::new);

    }
}
