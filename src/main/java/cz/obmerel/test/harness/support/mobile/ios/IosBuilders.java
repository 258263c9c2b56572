/*
 * Turns iOS annotations on builder methods into actions on a MobileEndpoint. iosBuilderOperations
 * is the main entry: for one method call it reads each annotation kind by reflection and runs
 * waits, scrolls, clicks, typing, content checks, presence checks and selects, then the custom
 * action. The call's args array is shared by these steps: typing and select pair the i-th
 * annotation with the i-th argument, while dynamic xpath steps feed args into element
 * construction. processClassAnnotations handles only @IosWait declared on the builder's
 * interfaces. doIosGetElementContent is a separate public entry that returns an element's text.
 */
package cz.obmerel.test.harness.support.mobile.ios;

import cz.obmerel.test.harness.endpoints.MobileEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.MobileLookup;
import cz.obmerel.test.harness.support.mobile.share.AnnotationsBuilder;
import cz.obmerel.test.harness.support.mobile.share.Direction;
import cz.obmerel.test.harness.support.mobile.share.MobileFlow;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class IosBuilders extends AnnotationsBuilder {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private IosBuilders() {
    }

    private static void doIosWait(MobileEndpoint mobileEndpoint, Method method, Object[] args) {
        Arrays.stream(method.getAnnotationsByType(IosWait.class))
                .forEach(w -> doIosWait(w, mobileEndpoint, args));
    }

    /**
     * Overload for waits declared on a type, where there is no method call, so args reaches doWait
     * as null.
     */
    private static void doIosWait(IosWait iosWait, MobileEndpoint mobileEndpoint) {
        doIosWait(iosWait, mobileEndpoint, null);
    }

    /**
     * Passes each attribute of one annotation into doWait; method-level waits and the nested
     * andWait of clicks and typing all come through here.
     */
    private static void doIosWait(IosWait iosWait, MobileEndpoint mobileEndpoint, Object[] args) {
        doWait(iosWait.value(),
                iosWait.waitSecondsForElement(),
                iosWait.by(),
                iosWait.until(),
                iosWait.explicitWaitSeconds(),
                iosWait.isStringDynamicXpath(),
                mobileEndpoint, args);
    }

    /**
     * Clicks in declaration order. Blank values, the default, are skipped together with their
     * andWait. The element is passed as a supplier, so constructDynamicElement runs only when the
     * endpoint asks for it.
     */
    private static void doIosClick(MobileEndpoint endpoint, Method method, Object[] args) {
        Arrays.stream(method.getAnnotationsByType(IosClick.class))
                .filter(click -> StringUtils.isNotBlank(click.value()))
                .forEach(click -> {
                    endpoint.click(() -> constructDynamicElement(click.value(),
                                    click.isStringDynamicXpath(), args),
                            click.by());
                    doIosWait(click.andWait(), endpoint, args);
                });
    }

    /**
     * Takes no method arguments, so untilElementPresent is used as written; the optional click
     * targets that same element with the same lookup.
     */
    private static void doIosScroll(Method method, MobileEndpoint mobileEndpoint) {
        Arrays.stream(method.getAnnotationsByType(IosScroll.class))
                .forEach(scroll -> {
                    doScroll(scroll.direction(), scroll, scroll.untilElementPresent(), scroll.by(), mobileEndpoint);
                    if (scroll.andClick()) {
                        mobileEndpoint.click(scroll::untilElementPresent, scroll.by());
                    }
                });
    }

    /**
     * On each iteration the whole annotation array goes to doCheckElementContent, together with
     * the current annotation's value and lookup.
     */
    private static void doIosCheckElementContent(MobileEndpoint endpoint, Method method, Object[] args) {
        IosCheckElementContent[] elementContents = method.getAnnotationsByType(IosCheckElementContent.class);
        Arrays.stream(elementContents)
                .forEach(el -> doCheckElementContent(elementContents, el.value(), el.by(), endpoint, method, args));
    }

    /**
     * Pairs annotation i with argument i, so two annotations with args ("a", 5) type "a" and then
     * "5". String.valueOf turns a null argument into "null". A blank value skips its pair without
     * shifting the indexes of later pairs.
     */
    private static void doIosType(MobileEndpoint endpoint, Method method, Object[] args) {
        IosTypeInto[] annotations = method.getAnnotationsByType(IosTypeInto.class);
        checkAnnotationLength(annotations, method, args);
        IntStream.range(0, annotations.length)
                .mapToObj(i -> Pair.of(annotations[i], String.valueOf(args[i])))
                .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                .forEach(p -> {
                    endpoint.type(p.getLeft()::value, p.getRight(), p.getLeft().clear(), p.getLeft().by());
                    // The keyboard is hidden with the annotation's hide button before andWait
                    // runs.
                    if (p.getLeft().hideKeyboardAfterType()) {
                        endpoint.getIos().hideIosKeyboard(p.getLeft().hideButton());
                    }
                    doIosWait(p.getLeft().andWait(), endpoint, args);
                });
    }

    /**
     * Returns empty when no annotation has a non-blank value. Otherwise it reads the first such
     * element's text and throws HarnessException when the text is null or blank, so a present
     * Optional always holds non-blank text.
     */
    public static Optional<Object> doIosGetElementContent(MobileEndpoint mobileEndpoint, Method method) {
        return Arrays.stream(method.getAnnotationsByType(IosGetElementContent.class))
                .filter(type -> StringUtils.isNotBlank(type.value()))
                .findFirst()
                .map(type -> Optional.ofNullable(mobileEndpoint.getText(type.value(), type.by()))
                        .filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> new HarnessException("Element '" + type.value() + "' content could not be read")));
    }

    private static void doIosSelect(MobileEndpoint endpoint, Method method, Object... args) {
        IosSelect[] annotations = method.getAnnotationsByType(IosSelect.class);
        if (annotations.length == 0) {
            return;
        }
        checkAnnotationLength(annotations, method, args);
        String value = getSelectValue(args[0]);
        IntStream.range(0, annotations.length)
                .mapToObj(i -> Pair.of(annotations[i], args[i]))
                .filter(IosBuilders::hasSelectValue)
                .forEach(p -> {
                    endpoint.click(p.getLeft()::value, p.getLeft().by());
                    iosScroll(endpoint, p.getLeft(), value);
                    endpoint.click(() -> value, MobileLookup.IOS_NAME);
                });
    }

    /**
     * Without a dynamic xpath, the element is built from the value and all of args. With one,
     * annotation i is paired with argument i for each argument, and each pair gets a one-element
     * argument array. For example, one annotation and two args make annotations[1] go out of
     * bounds; that error, or a NullPointerException, is rethrown as IllegalStateException naming
     * the method.
     */
    private static void doIosCheckElementPresent(MobileEndpoint endpoint, Method method, Object[] args) {
        IosCheckElementPresent[] annotations = method.getAnnotationsByType(IosCheckElementPresent.class);
        Arrays.stream(annotations)
                .filter(check -> StringUtils.isNotBlank(check.value()))
                .forEach(check -> {
                    try {
                        if (check.isStringDynamicXpath()) {
                            IntStream.range(0, args.length).mapToObj(i -> Pair.of(annotations[i], args[i]))
                                    .forEach(elementPresentObjectPair ->
                                            endpoint.checkElementPresent(constructDynamicElement(elementPresentObjectPair.getLeft().value(),
                                                    elementPresentObjectPair.getLeft().isStringDynamicXpath(),
                                                    new Object[]{elementPresentObjectPair.getRight()}),
                                                    elementPresentObjectPair.getLeft().by()));
                        } else {
                            endpoint.checkElementPresent(constructDynamicElement(check.value(),
                                            check.isStringDynamicXpath(), args),
                                    check.by());
                        }
                    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        throw new IllegalStateException(method.getDeclaringClass().getSimpleName() + "#" + method.getName() + " The number of arguments passed to a IosCheckElementPresent-annotated method with " +
                                "isDynamicXpath = true parameter must match the annotation count!", e);
                    }
                });
    }

    /**
     * Builds at most one Runnable: DOWN picks scrollDownWithJS, UP picks scrollUpWithJS, and any
     * other direction, such as DEFAULT, leaves the stream empty so nothing scrolls.
     */
    private static void iosScroll(MobileEndpoint endpoint, IosSelect iosSelect, String value) {
        Stream.of(
                        Optional.of(iosSelect.scrollToValue()).filter(Direction.DOWN::equals)
                                .map(direction -> ((Runnable) () -> scrollDownWithJS(endpoint, iosSelect, value))),
                        Optional.of(iosSelect.scrollToValue()).filter(Direction.UP::equals)
                                .map(direction -> ((Runnable) () -> scrollUpWithJS(endpoint, iosSelect, value)))
                ).filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .ifPresent(Runnable::run);
    }

    /**
     * When jsScroll is set, the endpoint runs its scroll script with the value and "up"; otherwise
     * it calls scrollDownUntil with the value and the IOS_NAME lookup.
     */
    private static void scrollDownWithJS(MobileEndpoint endpoint, IosSelect iosSelect, String value) {
        if (iosSelect.jsScroll()) {
            endpoint.getIos().executeScrollScript(value, "up");
        } else {
            endpoint.getIos().scrollDownUntil(value, MobileLookup.IOS_NAME);
        }
    }

    /**
     * Counterpart of scrollDownWithJS: the script gets "down", and otherwise scrollUpUntil is
     * called by IOS_NAME.
     */
    private static void scrollUpWithJS(MobileEndpoint endpoint, IosSelect iosSelect, String value) {
        if (iosSelect.jsScroll()) {
            endpoint.getIos().executeScrollScript(value, "down");
        } else {
            endpoint.getIos().scrollUpUntil(value, MobileLookup.IOS_NAME);
        }
    }

    /**
     * Filter for doIosSelect: a pair counts only when the annotation names a field and the
     * matching argument is non-null.
     */
    private static boolean hasSelectValue(Pair<IosSelect, Object> pair) {
        return StringUtils.isNotBlank(pair.getLeft().value()) && pair.getRight() != null;
    }

    /**
     * Runs in a fixed order for each method call: waits, scroll, clicks, typing, content checks,
     * presence checks, select, then doCustomAction, the only step that receives proxy.
     */
    public static void iosBuilderOperations(MobileEndpoint endpoint, Object proxy, Method method, Object[] args) {
        doIosWait(endpoint, method, args);
        doIosScroll(method, endpoint);
        doIosClick(endpoint, method, args);
        doIosType(endpoint, method, args);
        doIosCheckElementContent(endpoint, method, args);
        doIosCheckElementPresent(endpoint, method, args);
        doIosSelect(endpoint, method, args);
        doCustomAction(proxy, method, args);
    }

    public static <A extends MobileFlow<A>> void processClassAnnotations(A builder, MobileEndpoint endpoint) {
        ReflectionUtils.getInterfaces(builder.getClass()).stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(IosWait.class)))
                .forEach(w -> doIosWait(w, endpoint));
    }
}
