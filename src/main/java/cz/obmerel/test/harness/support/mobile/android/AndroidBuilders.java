package cz.obmerel.test.harness.support.mobile.android;

import cz.obmerel.test.harness.endpoints.MobileEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.AnnotationsBuilder;
import cz.obmerel.test.harness.support.mobile.share.MobileFlow;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;
import cz.obmerel.test.harness.support.web.Until;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import static cz.obmerel.test.harness.support.mobile.MobileLookup.ANDROID_TEXT;
import static java.util.Arrays.stream;

/**
 * {@link AnnotationsBuilder} extension containing single-annotation processing of many {@link MobileFlow}-controlling annotations.
 * Single-annotation processing logic is placed in methods of the same name, which are later used in the global processing logic.
 */
public class AndroidBuilders extends AnnotationsBuilder {

    /**
     * All members are static; the private constructor stops instances.
     */
    private AndroidBuilders() {
        // not to be instantiated
    }


    /**
     * This method processes the android-specific {@link AndroidClick} annotations of a method.
     *
     * @param endpoint          {@link MobileEndpoint} to execute the Clicks on
     * @param method            to obtain the annotations from
     * @param args              arguments of the method (required for dynamic xpath)
     */
    private static void doAndroidClick(MobileEndpoint endpoint, Method method, Object[] args) {

        stream(method.getAnnotationsByType(AndroidClick.class)).filter(click -> StringUtils.isNotBlank(click.value())).forEach(click -> {
            // With ANDROID_TEXT the value is used literally and arguments are never substituted.
            // Every other lookup can build a dynamic xpath from args.
            if (click.by().equals(ANDROID_TEXT)) {
                endpoint.click(click::value, ANDROID_TEXT);
            } else {
                endpoint.click(() -> constructDynamicElement(click.value(), click.isStringDynamicXpath(), args), click.by());
            }
            // Each click is followed by its own nested wait. The default @AndroidWait has no
            // value, which leaves only its zero explicit wait.
            doAndroidWait(click.andWait(), endpoint, args);
        });
    }

    /**
     * Processes the android-specific {@link AndroidWait} annotations
     *
     * @param endpoint          {@link MobileEndpoint} to execute the Waits on
     * @param method            to obtain the annotations from
     */
    private static void doAndroidWait(MobileEndpoint endpoint, Method method, Object[] args) {
        stream(method.getAnnotationsByType(AndroidWait.class))
                .forEach(w -> doAndroidWait(w, endpoint, args));
    }

    /**
     * Processes the android-specific {@link AndroidWait} annotations
     *
     * @param androidWait       the {@link AndroidWait} annotation instance
     * @param mobileEndpoint    {@link MobileEndpoint} to execute the Wait on
     */
    private static void doAndroidWait(AndroidWait androidWait, MobileEndpoint mobileEndpoint) {
        // Class-level waits have no method arguments, so null is passed for the args.
        doAndroidWait(androidWait, mobileEndpoint, null);
    }

    /**
     * Processes the android-specific {@link AndroidWait} annotations
     *
     * @param androidWait       the {@link AndroidWait} annotation instance
     * @param mobileEndpoint    {@link MobileEndpoint} to execute the Wait on
     * @param args              the method arguments
     */
    private static void doAndroidWait(AndroidWait androidWait, MobileEndpoint mobileEndpoint, Object[] args) {
        String[] value = androidWait.value();
        int waitSecondsForElement = androidWait.waitSecondsForElement();
        MobileLookup by = androidWait.by();
        Until until = androidWait.until();
        int explicitWaitSeconds = androidWait.explicitWaitSeconds();
        boolean isStringDynamicXpath = androidWait.isStringDynamicXpath();
        doWait(value, waitSecondsForElement, by, until, explicitWaitSeconds, isStringDynamicXpath, mobileEndpoint, args);
    }

    /**
     * Processes the android-specific {@link AndroidScroll} annotations
     *
     * @param mobileEndpoint    {@link MobileEndpoint} to execute the scroll on
     * @param method            to obtain the annotations from
     */
    private static void doAndroidScroll(Method method, MobileEndpoint mobileEndpoint) {
        stream(method.getAnnotationsByType(AndroidScroll.class)).forEach(scroll -> {
            doScroll(scroll.direction(), scroll, scroll.untilElementPresent(), scroll.by(), mobileEndpoint);
            if (scroll.andClick()) {
                // Clicks the same element the scroll searched for, using the same lookup.
                mobileEndpoint.click(scroll::untilElementPresent, scroll.by());
            }
        });
    }

    /**
     * This method processes the android-specific {@link AndroidCheckElementContent} annotations of a method.
     *
     * @param endpoint          {@link MobileEndpoint} to run the check(s) on
     * @param method            to obtain the annotations from
     * @param args              arguments of the method (required for dynamic xpath)
     */
    private static void doAndroidCheckElementContent(MobileEndpoint endpoint, Method method, Object[] args) {
        AndroidCheckElementContent[] elementContents = method.getAnnotationsByType(AndroidCheckElementContent.class);
        stream(elementContents).forEach(el ->
                doCheckElementContent(elementContents, el.value(), el.by(), endpoint, method, args)
        );
    }

    /**
     * This method processes the android-specific {@link AndroidTypeInto} annotations of a method.
     *
     * @param endpoint          {@link MobileEndpoint} to type the texts in
     * @param method            to obtain the annotations from
     * @param args              arguments of the method
     */
    private static void doAndroidType(MobileEndpoint endpoint, Method method, Object[] args) {
        AndroidTypeInto[] annotations = method.getAnnotationsByType(AndroidTypeInto.class);
        checkAnnotationLength(annotations, method, args);

        // Pairs annotation i with argument i, so the order of the annotations must match the order
        // of the parameters. A null argument is typed as the text "null", since String.valueOf
        // does not throw on it.
        IntStream.range(0, annotations.length)
                .mapToObj(i -> Pair.of(annotations[i], String.valueOf(args[i])))
                .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                .forEach(p -> {
                    endpoint.type(p.getLeft()::value, p.getRight(), p.getLeft().clear(), p.getLeft().by());
                    if (p.getLeft().hideKeyboardAfterType()) {
                        endpoint.getAndroid().hideAndroidKeyboard();
                    }
                    doAndroidWait(p.getLeft().andWait(), endpoint, args);
                });
    }

    /**
     * This method processes the android-specific {@link AndroidGetElementContent} annotations of a method.
     *
     * @param mobileEndpoint    {@link MobileEndpoint} to read the texts from
     * @param method            to obtain the annotations from
     * @return value obtained from the {@link MobileEndpoint}
     */
    public static Optional<Object> doAndroidGetElementContent(MobileEndpoint mobileEndpoint, Method method) {
        // Only the first annotation with a non-blank value is read; any further ones are ignored.
        // When none is present the result is empty. A blank or null read fails instead of
        // returning empty.
        return stream(method.getAnnotationsByType(AndroidGetElementContent.class))
                .filter(type -> StringUtils.isNotBlank(type.value()))
                .findFirst()
                .map(type -> Optional.ofNullable(mobileEndpoint.getText(type.value(), type.by()))
                        .filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> new HarnessException("Element '" + type.value() + "' content could not be read"))
                );
    }

    /**
     * This method processes the android-specific {@link AndroidSelect} annotations of a method.
     *
     * @param endpoint          {@link MobileEndpoint} to run the selects on
     * @param method            to obtain the annotations from
     * @param args              arguments of the method - the first one provides the selected value
     */
    private static void doAndroidSelect(MobileEndpoint endpoint, Method method, Object[] args) {
        AndroidSelect[] annotations = method.getAnnotationsByType(AndroidSelect.class);
        // Returns before the length check and before reading args[0], so methods with no selects
        // may have no arguments.
        if (annotations.length == 0) {
            return;
        }

        checkAnnotationLength(annotations, method, args);
        // Every select picks the same text, taken from the first argument, even though each pair
        // checks its own argument for null.
        String value = getSelectValue(args[0]);

        IntStream.range(0, annotations.length)
                .mapToObj(i -> Pair.of(annotations[i], args[i]))
                .filter(AndroidBuilders::hasSelectValue)
                .forEach(p -> {
                    // Opens the select, scrolls toward its options, then clicks the option whose
                    // visible text equals the value. These steps depend on this order.
                    endpoint.click(() -> p.getLeft().value(), p.getLeft().by());
                    endpoint.scrollToElement(p.getLeft().scrollToValue(), p.getLeft().by(), p.getLeft().value());
                    endpoint.click(() -> value, ANDROID_TEXT);
                });
    }

    /**
     * This method processes the android-specific {@link AndroidCheckElementPresent} annotations of a method.
     *
     * @param endpoint          {@link MobileEndpoint} to run the check on
     * @param method            to obtain the annotations from
     * @param args              arguments of the method
     */
    private static void doAndroidCheckElementPresent(MobileEndpoint endpoint, Method method, Object[] args) {
        AndroidCheckElementPresent[] annotations = method.getAnnotationsByType(AndroidCheckElementPresent.class);
        stream(annotations).filter(check -> StringUtils.isNotBlank(check.value()))
                .forEach(check -> {
                    try {
                        if(check.isStringDynamicXpath()){
                            // Pairs each annotation with the argument at the same index and checks
                            // all annotations, not only the current one. It runs once for every
                            // dynamic annotation in the outer loop, so the checks repeat. More
                            // arguments than annotations overruns the array, and that error is
                            // rethrown below.
                            IntStream.range(0, args.length).mapToObj(i -> Pair.of(annotations[i], args[i])).forEach(elementPresentObjectPair ->
                                    endpoint.checkElementPresent(
                                        constructDynamicElement(elementPresentObjectPair.getLeft().value(),
                                                elementPresentObjectPair.getLeft().isStringDynamicXpath(),
                                                new Object[]{elementPresentObjectPair.getRight()}),
                                        elementPresentObjectPair.getLeft().by())
                                    );
                        } else {
                            endpoint.checkElementPresent(constructDynamicElement(check.value(), check.isStringDynamicXpath(), args), check.by());
                        }
                    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        // Out-of-range indexes and nulls from the index pairing above end up here,
                        // wrapped with the method name so a mismatched annotation count is
                        // traceable.
                        throw new IllegalStateException(method.getDeclaringClass().getSimpleName() + "#" + method.getName() +
                                " The number of arguments passed to a AndroidCheckElementPresent-annotated method with isDynamicXpath = true parameter must match the annotation count!", e);
                    }
                });
    }

    /**
     * True only when the select has a selector and its paired argument is not null.
     */
    private static boolean hasSelectValue(Pair<AndroidSelect, Object> pair) {
        return StringUtils.isNotBlank(pair.getLeft().value()) && pair.getRight() != null;
    }


    /**
     * This method processes all of the android-specific annotations of a method and then its custom action.
     *
     * @param endpoint  {@link MobileEndpoint} to run the operations on
     * @param method    to obtain the annotations from
     * @param proxy     of the MobileFlow object for possible use in the custom action
     * @param args      arguments of the method
     */
    public static void androidBuilderOperations(MobileEndpoint endpoint, Method method, Object proxy, Object[] args) {
        // The order is fixed: waits, scrolls, clicks, typing, content checks, presence checks,
        // selects, then the custom action. Moving a step changes what is on screen when the later
        // steps run.
        doAndroidWait(endpoint, method, args);
        doAndroidScroll(method, endpoint);
        doAndroidClick(endpoint, method, args);
        doAndroidType(endpoint, method, args);
        doAndroidCheckElementContent(endpoint, method, args);
        doAndroidCheckElementPresent(endpoint, method, args);
        doAndroidSelect(endpoint, method, args);
        // The custom method body runs only after all annotation actions have succeeded. Any
        // exception above skips it.
        doCustomAction(proxy, method, args);
    }

    /**
     * Applies all {@link AndroidWait} annotations of the interfaces of the given {@link MobileFlow} to the {@link MobileEndpoint}
     *
     * @param mobileFlow        {@link MobileFlow} extension to obtain the annotations from
     * @param endpoint          {@link MobileEndpoint} to apply the annotations to
     */
    public static <A extends MobileFlow<A>> void  processClassAnnotations(A mobileFlow, MobileEndpoint endpoint) {
        // Gathers AndroidWait from every interface of the flow's class, so waits declared on
        // parent interfaces apply as well.
        ReflectionUtils.getInterfaces(mobileFlow.getClass())
                .stream()
                .flatMap(i -> stream(i.getAnnotationsByType(AndroidWait.class)))
                .forEach(w -> doAndroidWait(w, endpoint));
    }
}
