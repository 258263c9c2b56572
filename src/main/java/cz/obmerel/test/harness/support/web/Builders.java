/*
 * Turns a page-flow interface into a working object: a dynamic proxy whose calls are interpreted
 * from the annotations on the called method. It drives a browser through a WebEndpoint and saves
 * or logs values through a StoreAccessor. newWebFlowBuilder creates the proxy, runs the
 * beforePageLoad and loadPage default methods, then applies the class-level waits, error-element
 * waits, content storing and logging found on the interface and its superinterfaces. Each later
 * call passes through the fixed pipeline in builderOperations and returns the result of then, a
 * cookie, element text, a new proxy for another page (which repeats the whole setup) or the same
 * proxy, so calls can be chained. Method parameters supply input values and locator format
 * arguments, and several annotation kinds demand an exact argument count, throwing
 * IllegalStateException otherwise.
 */
package cz.obmerel.test.harness.support.web;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.WebEndpoint;
import cz.obmerel.test.harness.exception.ExceptionMessages;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Assertions;
import org.openqa.selenium.WebDriverException;

/**
 * This class takes the methods of the interface passed to the
 * {@link #newWebFlowBuilder(Class, WebEndpoint, StoreAccessor)} method and using the annotations
 * method generates the code to invoke.
 */
public final class Builders {

    private static final Logger LOG = LogManager.getLogger(Builders.class);

    private Builders() {
    }

    /**
     * Builds a flow object for one interface, bound to one endpoint and store, and prepares the
     * page before returning it. It is also called recursively when a call leads to another page,
     * so each page switch reruns the target interface's load hooks and class-level annotations.
     */
    public static <A extends WebFlow<A>> A newWebFlowBuilder(Class<A> pageFlow, WebEndpoint endpoint, StoreAccessor harness) {
        // Every call on the proxy goes to the handler below, which captures endpoint and harness.
        // The cast is unchecked but holds because the proxy is created for exactly pageFlow.
        A builder = (A) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{pageFlow},
                getInvocationHandler(endpoint, harness));

        // beforePageLoad runs before loadPage, and both run before the class annotations, so
        // class-level waits and reads see the loaded page. A hook that is absent or not a default
        // method is skipped.
        Stream.of("beforePageLoad", "loadPage")
                .forEach(m -> invokeOnLoadMethod(m, builder, endpoint));

        processClassAnnotations(builder, endpoint, harness);
        return builder;
    }

    /**
     * Sequential processing of class annotations
     *
     * @param builder
     * @param endpoint
     * @param harness
     */
    private static <A extends WebFlow<A>> void processClassAnnotations(A builder, WebEndpoint endpoint, StoreAccessor harness) {
        // The proxy class directly implements only pageFlow, so this yields pageFlow followed by
        // its superinterfaces. Annotations declared on a parent interface therefore apply to every
        // child page.
        List<Class<?>> interfaces = getInterfaces(builder.getClass(), new ArrayList<>());

        // Waits from all interfaces are ordered by the priority of their Until value before
        // running, so declaration order across interfaces does not matter. The sorted list is then
        // checked, so a lone GONE wait throws before any waiting happens. These waits get null
        // arguments, so their locators are used unformatted.
        interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Wait.class)))
                .sorted(Comparator.comparingInt(wait -> wait.until().getPriority()))
                .collect(Collectors.collectingAndThen(Collectors.toList(), listWait -> evaluateGoneWaits(listWait)))
                .forEach(w -> doWait(w, endpoint));

        // Error-element waits run after all plain waits, in interface order, without arguments.
        interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(WaitOrFailOnErrorElement.class)))
                .forEach(w -> doWaitOrFailOnErrorElement(w, endpoint));

        // Storing and logging run last, so they read content only after every class-level wait. A
        // blank or unreadable element throws HarnessException and aborts building the page.
        doStoreElementContent(endpoint, harness, interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(StoreElementContent.class)))
                .toArray(StoreElementContent[]::new));
        doLog(endpoint, harness, interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Log.class)))
                .toArray(Log[]::new));
    }

    /**
     * Runs inside collectingAndThen so the check sees the whole sorted list. A valid list is
     * returned unchanged.
     */
    private static List<Wait> evaluateGoneWaits(List<Wait> listWait) {
        if (hasOnlyUntilGoneWait(listWait)) {
            throw new HarnessException(ExceptionMessages.NOT_POSSIBLE_TO_USE_SINGLE_GONE_WAIT);
        }
        return listWait;
    }

    /**
     * Means, that it is not possible to set only @Wait until GONE. you have to put one more @Wait
     * e.g. until CLICKABLE or PRESENT or any other. Otherwise it throws exception.
     *
     * @param listWait
     * @return
     */
    private static boolean hasOnlyUntilGoneWait(List<Wait> listWait) {
        // Example: a single GONE wait is rejected; GONE together with PRESENT, or no waits at all,
        // pass.
        return listWait.size() == 1 && listWait.get(0).until() == Until.GONE;
    }

    /**
     * Finds a default method with the given name and runs its body on the proxy. The argument
     * array holds the endpoint as its only element.
     */
    private static <A extends WebFlow<A>> void invokeOnLoadMethod(String methodName, A builder, WebEndpoint endpoint) {
        // Only the first matching default method found is invoked, so each hook runs at most once
        // per page build, even when several interfaces in the list expose it.
        getInterfaces(builder.getClass(), new ArrayList<>()).stream()
                .flatMap(i -> Arrays.stream(i.getMethods()))
                .filter(m -> methodName.equals(m.getName()))
                .filter(Method::isDefault)
                .findFirst()
                .ifPresent(m -> invokeDefaultMethod(builder, m, endpoint, endpoint));
    }

    /**
     * Collects interfaces depth-first, adding each direct interface before its own
     * superinterfaces. An interface reached by two paths is added twice. Example: the proxy
     * implements A, A extends B and C, and both extend D; this gives [A, B, D, C, D], so D's
     * class-level annotations are processed twice.
     */
    private static List<Class<?>> getInterfaces(Class<?> clazz, List<Class<?>> accumulator) {
        Arrays.stream(clazz.getInterfaces())
                .forEach(c -> {
                    accumulator.add(c);
                    getInterfaces(c, accumulator);
                });
        return accumulator;
    }

    /**
     * Routes each proxy call: store methods go to the harness, Object methods go to the reflection
     * helper, and everything else goes through the annotation pipeline.
     */
    private static InvocationHandler getInvocationHandler(WebEndpoint endpoint, StoreAccessor harness) {
        return (proxy, method, args) -> {
            // Method equality compares declaring class, name and signature, so only calls that
            // resolve to StoreAccessor's own declarations are forwarded. The harness answers them
            // directly, and no annotations are processed for them.
            if (Arrays.asList(StoreAccessor.class.getMethods()).contains(method)) {
                return method.invoke(harness, args);
            }
            // equals, hashCode and toString are kept out of the pipeline, so they never read
            // annotations or touch the browser.
            if (Object.class.equals(method.getDeclaringClass())) {
                return ReflectionUtils.invokeObjectMethod(proxy, method, args);
            }
            try {
                // Only WebDriverException is wrapped, with the class, method and current URL added
                // to the message. HarnessException, and IllegalStateException from argument
                // validation, propagate as thrown.
                return builderOperations(endpoint, harness, proxy, method, args);
            } catch (WebDriverException e) {
                throw new HarnessException(String.format("Error invoking method '%s#%s' (url: %s). Error message: %s",
                        method.getDeclaringClass().getSimpleName(), method.getName(), endpoint.getCurrentUrl(), e.getMessage()), e);
            }
        };
    }

    /**
     * Handles methods with return types. {@link Page} {@link GetCookie} {@link GetElementContent}
     */
    private static Object handleReturnType(WebEndpoint endpoint, Object proxy, Method method, Object[] args, StoreAccessor harness) {
        // Suppliers are evaluated lazily in order, and findFirst stops at the first present value,
        // so later ones never run. A then call or a @GetCookie method therefore does not navigate
        // or build a new page. resolvePage always yields a value, falling back to the proxy, which
        // keeps calls chainable.
        return Stream.<Supplier<Optional<Object>>>of(() -> handleThen(proxy, method, args),
                () -> doGetCookie(endpoint, method),
                () -> doGetContent(endpoint, method),
                () -> resolvePage(endpoint, proxy, method, harness))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElse(proxy);
    }

    /**
     * Applies the Function passed to Builder's then method to the proxy and returns its result.
     * Any other method, or a non-Function argument, gives empty. A Function returning null also
     * gives empty, so the next handler decides the return value.
     */
    private static Optional<Object> handleThen(Object proxy, Method method, Object[] args) {
        return Arrays.stream(Builder.class.getMethods())
                .filter(m -> "then".equals(m.getName()))
                .filter(method::equals)
                .findFirst()
                .map(m -> args[0])
                .filter(Function.class::isInstance)
                .map(Function.class::cast)
                .map(f -> f.apply(proxy));
    }

    private static Optional<Object> doGetContent(WebEndpoint endpoint, Method method) {
        // Only the first annotation with a non-blank locator counts, and its locator is used
        // without formatting. Null or blank text is treated as unreadable and throws
        // HarnessException, so callers never receive an empty string.
        return Arrays.stream(method.getAnnotationsByType(GetElementContent.class))
                .filter(type -> StringUtils.isNotBlank(type.value()))
                .findFirst()
                .map(type -> Optional
                        .ofNullable(endpoint.getText(type.value(), type.by()))
                        .filter(StringUtils::isNotBlank)
                        .orElseThrow(() -> new HarnessException(
                                "Element '" + type.value() + "' content could not be read (url: " + endpoint.getCurrentUrl() + ")")));
    }

    private static void doStoreElementContent(WebEndpoint endpoint, StoreAccessor harness, StoreElementContent[] secs) {
        // Class-level entry point; it passes null arguments, so locators are used as written.
        doStoreElementContent(endpoint, harness, secs, null);
    }

    private static void doStoreElementContent(WebEndpoint endpoint, StoreAccessor harness, StoreElementContent[] secs, Object[] args) {
        // Handles each annotation in order. Its locator is formatted with the method arguments and
        // the element text is read; non-blank text is stored under storeKey. Blank or missing text
        // throws HarnessException, which stops the remaining annotations and the rest of the
        // pipeline.
        Arrays.stream(secs)
                .forEach(sec -> Optional
                        .ofNullable(endpoint.getText(constructDynamicElement(sec.value(), sec.isStringDynamicXpath(), args), sec.by()))
                        .filter(StringUtils::isNotBlank)
                        .map(c -> {
                            LOG.debug(() -> String.format("StoreElementContent: %s", sec.value()));
                            harness.store(sec.storeKey(), c);
                            return c;
                        })
                        .orElseThrow(() -> new HarnessException(
                                "Element '" + sec.value() + "' content could not be read (url: " + endpoint.getCurrentUrl() + ")")));
    }

    private static void doLog(WebEndpoint endpoint, StoreAccessor harness, Log[] logs) {
        // Reads each element's text using an unformatted locator and hands it to the harness with
        // the annotation's level and template. As with storing, blank text throws and stops
        // processing.
        Arrays.stream(logs)
                .forEach(log -> Optional
                        .ofNullable(endpoint.getText(log.value(), log.by()))
                        .filter(StringUtils::isNotBlank)
                        .map(c -> {
                            harness.log(log.level(), log.template(), c);
                            return c;
                        })
                        .orElseThrow(() -> new HarnessException(
                                "Element '" + log.value() + "' content could not be logged (url: " + endpoint.getCurrentUrl() + ")")));
    }

    private static Optional<Object> doGetCookie(WebEndpoint endpoint, Method method) {
        // Uses the first @GetCookie with a non-blank name and returns the endpoint's cookie
        // object. A null result throws HarnessException naming the cookie and URL, so such a
        // method never falls through to page resolution.
        return Arrays.stream(method.getAnnotationsByType(GetCookie.class))
                .filter(type -> StringUtils.isNotBlank(type.value()))
                .findFirst()
                .map(type -> Optional
                        .ofNullable(endpoint.getCookie(type.value()))
                        .orElseThrow(() -> new HarnessException(
                                "No cookie by name '" + type.value() + "' found in session (url: " + endpoint.getCurrentUrl() + ")")));
    }

    /**
     * Frame selection comes first, so every later lookup runs in the intended frame. Waits and
     * presence or content checks come before any interaction. Logging and storing happen before
     * input, capturing the page as it was when the method was called. Typing, uploads, selects and
     * scripts run before clicks, then custom default bodies and alert handling, and the return
     * value is resolved last. Each step does nothing when its annotations are absent.
     */
    private static Object builderOperations(WebEndpoint endpoint, StoreAccessor harness, Object proxy, Method method, Object[] args) {
        // Resetting to the default content precedes the frame switch, so a method carrying both
        // ends up in a frame chosen from the top-level document.
        doSwitchToDefaultContent(endpoint, method);
        doSwitchFrame(endpoint, method);
        doWaitOrFailOnErrorElement(endpoint, method, args);
        doWait(endpoint, method, args);
        checkElement(endpoint, method, args);
        checkElementContent(endpoint, method, args);
        doLog(endpoint, harness, method.getAnnotationsByType(Log.class));
        doStoreElementContent(endpoint, harness, method.getAnnotationsByType(StoreElementContent.class), args);
        doType(endpoint, method, args);
        doTypeFileUpload(endpoint, method, args);
        doSelect(endpoint, method, args);
        doExecuteScript(endpoint, method, args);
        doClick(endpoint, method, args);
        doKeyPress(endpoint, method, args);
        doCustomAction(proxy, method, endpoint, args);
        // When a method carries both alert annotations, dismissing is handled before accepting.
        doDismissAlert(endpoint, method);
        doAcceptAlert(endpoint, method);
        return handleReturnType(endpoint, proxy, method, args, harness);
    }

    private static void doKeyPress(WebEndpoint endpoint, Method method, Object[] args) {
        // Key presses with an empty key array are skipped. With chord set, all keys are sent
        // together; otherwise they are sent one at a time.
        Arrays.stream(method.getAnnotationsByType(KeyPress.class))
                .filter(ks -> ArrayUtils.isNotEmpty(ks.value()))
                .forEach(ks -> {
                    if (ks.chord()) {
                        endpoint.sendKeysAsChord(ks.value());
                    } else {
                        endpoint.sendKeysOneAtATime(ks.value());
                    }
                    // The nested wait receives the full argument array, so any dynamic locator in
                    // it is formatted with the method's matching String or DynamicPathPart
                    // arguments.
                    doWait(ks.andWait(), endpoint, args);
                });
    }

    private static Object invokeValueSupplier(Object proxy, String methodName, WebEndpoint endpoint) {
        return Optional.ofNullable(methodName)
                .filter(StringUtils::isNotBlank)
                .map(m -> {
                    Class<?> page = proxy.getClass().getInterfaces()[0];
                    try {
                        return invokeDefaultMethod(proxy, page.getMethod(m), endpoint);
                    } catch (NoSuchMethodException e) {
                        throw new HarnessException(
                                "Could not resolve supplier method '" + page.getSimpleName() + "#" + m +
                                        "' (url: " + endpoint.getCurrentUrl() + ")", e);
                    }
                })
                .orElse("");
    }

    private static void doSwitchToDefaultContent(WebEndpoint endpoint, Method method) {
        // Only presence matters; several of these annotations still cause a single switch.
        Arrays.stream(method.getAnnotationsByType(SwitchToDefaultContent.class))
                .findFirst()
                .ifPresent(s -> endpoint.switchToDefaultContent());
    }

    private static void doSwitchFrame(WebEndpoint endpoint, Method method) {
        // Frames with non-blank names are switched to in declaration order, each using its own
        // locator strategy.
        Arrays.stream(method.getAnnotationsByType(SwitchToFrame.class))
                .filter(switchToFrame -> StringUtils.isNotBlank(switchToFrame.value()))
                .forEach(switchToFrame -> {
                    LOG.debug(() -> String.format("SwitchToFrame: %s", switchToFrame.value()));
                    endpoint.switchToFrame(switchToFrame.value(), switchToFrame.by());
                });
    }

    private static <A extends WebFlow<A>> Optional<Object> resolvePage(WebEndpoint endpoint, Object proxy,
                                                                       Method method, StoreAccessor harness) {
        // Tried in order: an explicit @Page target, then a WebFlow return type the proxy does not
        // already implement, then the proxy itself. The last option is always present, so the
        // result is never empty.
        return Stream.<Supplier<Optional<?>>>of(
                () -> handlePage(endpoint, method, harness),
                () -> handleWebFlowReturnType(endpoint, proxy, method, harness),
                () -> Optional.of((WebFlow) proxy))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Object.class::cast)
                .findFirst();
    }

    private static <A extends WebFlow<A>> Optional<A> handlePage(WebEndpoint endpoint, Method method, StoreAccessor harness) {
        // Only the first @Page annotation is used. Navigation happens before the new builder is
        // made, so the target page's load hooks and class waits run against the navigated URL.
        // With neither a path nor a url, the browser stays where it is and only the flow type
        // changes.
        return Arrays.stream(method.getAnnotationsByType(Page.class))
                .findFirst()
                .map(p -> doNavigation(p, endpoint))
                .map(Page::value)
                .map(page -> {
                    LOG.debug(() -> String.format("Page: %s", page.getSimpleName()));
                    return newWebFlowBuilder((Class<A>) page, endpoint, harness);
                });
    }

    private static <A extends WebFlow<A>> Optional<A> handleWebFlowReturnType(WebEndpoint endpoint, Object proxy,
                                                                              Method method, StoreAccessor harness) {
        // Example: a LoginPage method declared to return LoginPage is skipped here because the
        // proxy already implements it, so chaining stays on the same proxy without rerunning load
        // hooks. A method returning a HomePage WebFlow that the proxy does not implement builds a
        // fresh HomePage proxy. Return types that are not WebFlow are skipped.
        return Optional.of(method.getReturnType())
                .filter(rt -> !rt.isInstance(proxy))
                .filter(WebFlow.class::isAssignableFrom)
                .map(page -> {
                    LOG.debug(() -> String.format("Page (return): %s", page.getSimpleName()));
                    return newWebFlowBuilder((Class<A>) page, endpoint, harness);
                });
    }

    private static Page doNavigation(Page page, WebEndpoint endpoint) {
        // path takes precedence: when both path and url are non-blank only changePath runs, and
        // when both are blank nothing happens.
        Stream.<Optional<? extends Runnable>>of(
                Optional.of(page.path())
                        .filter(StringUtils::isNotBlank)
                        .map(path -> () -> endpoint.changePath(path)),
                Optional.of(page.url())
                        .filter(StringUtils::isNotBlank)
                        .map(url -> () -> endpoint.changeUrl(url))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .ifPresent(Runnable::run);

        // Returning the annotation lets this step sit inside handlePage's Optional chain.
        return page;
    }

    /**
     * Proto waitOrFailOnError
     *
     * @param waitOrFailOnError
     * @param endpoint
     */
    private static void doWaitOrFailOnErrorElement(WaitOrFailOnErrorElement waitOrFailOnError, WebEndpoint endpoint) {
        // Class-level entry point with null arguments, so the locator is not formatted.
        doWaitOrFailOnErrorElement(waitOrFailOnError, endpoint, null);
    }

    private static void doWaitOrFailOnErrorElement(WebEndpoint endpoint, Method method, Object[] args) {
        // Method-level entry point; every annotation receives the full argument array.
        Arrays.stream(method.getAnnotationsByType(WaitOrFailOnErrorElement.class))
                .forEach(w -> doWaitOrFailOnErrorElement(w, endpoint, args));
    }

    /**
     * Proto waitOrFailOnErrorElement
     *
     * @param waitOrFailOnError
     * @param endpoint
     * @param args
     */
    private static void doWaitOrFailOnErrorElement(WaitOrFailOnErrorElement waitOrFailOnError, WebEndpoint endpoint, Object[] args) {
        // Runs only when value is non-empty, so unlike most steps here a whitespace-only value
        // still passes. The formatted locator is passed to the endpoint with the element timeout,
        // valueToFail and the locator strategy.
        Stream.<Optional<? extends Runnable>>of(
                Optional.of(waitOrFailOnError.value())
                        .filter(StringUtils::isNotEmpty)
                        .map(present -> () -> endpoint.waitOrFailOnErrorElement(waitOrFailOnError.waitSecondsForElement(),
                                constructDynamicElement(present, waitOrFailOnError.isStringDynamicXpath(), args),
                                waitOrFailOnError.valueToFail(), waitOrFailOnError.by()))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(Runnable::run);
    }

    private static void doClick(WebEndpoint endpoint, Method method, Object[] args) {
        Click[] clicks = method.getAnnotationsByType(Click.class);
        // Each dynamic click consumes the next method argument, wrapped in a one-element array.
        // The counter advances only for dynamic clicks, so static clicks in between use up no
        // arguments. Example: clicks [A dynamic, B static, C dynamic] with args ("x", "y") format
        // A with "x", give B all arguments, and format C with "y".
        AtomicInteger index = new AtomicInteger(0);
        Arrays.stream(clicks)
                .filter(click -> StringUtils.isNotBlank(click.value()))
                .forEach(click -> {
                    LOG.debug(() -> String.format("Click: %s",
                            constructDynamicElement(click.value(), click.isStringDynamicXpath(), args)));
                    // Too few arguments raise ArrayIndexOutOfBoundsException, and a call with no
                    // arguments raises NullPointerException. Both become IllegalStateException
                    // naming the method.
                    try {
                        if (click.isStringDynamicXpath()) {
                            clickToElement(click, endpoint, new Object[]{args[index.getAndIncrement()]});
                        } else {
                            clickToElement(click, endpoint, args);
                        }
                    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        throw new IllegalStateException(method.getDeclaringClass().getSimpleName() + "#" + method.getName() +
                                " The number of arguments passed to a CheckElementPresent-annotated method " +
                                "with isDynamicXpath = true parameter must match the annotation count!", e);
                    }
                    // Each click's nested wait runs with the full arguments before the next click
                    // starts.
                    doWait(click.andWait(), endpoint, args);
                });
    }

    private static void clickToElement(Click click, WebEndpoint endpoint, Object[] args) {
        // The locator is built lazily, only when the endpoint asks the Clickable for it.
        Clickable clickable = () -> constructDynamicElement(
                click.value(),
                click.isStringDynamicXpath(),
                args);
        // jsClick selects the script-based click; otherwise the endpoint's regular click runs.
        if (click.jsClick()) {
            endpoint.jsClick(clickable, click.by());
        } else {
            endpoint.click(clickable, click.by());
        }
    }

    private static void doType(WebEndpoint endpoint, Method method, Object[] args) {
        TypeInto[] annotations = method.getAnnotationsByType(TypeInto.class);
        String className = method.getDeclaringClass().getSimpleName();
        String methodName = method.getName();
        // When using DynamicXpathString, count parameters for xpath + count parameters to fill up
        int numberOfArgsToInto = annotations.length;
        int numberOfArgsToXpathAndInto = 2 * numberOfArgsToInto;
        // One dynamic annotation makes the whole method dynamic, and the check below then rejects
        // any mix of dynamic and static locators.
        boolean dynamicXpath = isContainsDynamicXpathInTypeInto(annotations);
        // All methods should have dynamic xpath or standard (not dynamic) xpath
        if (dynamicXpath && !checkNumbersOfDynamicXpathInTypeInto(annotations)) {
            throw new IllegalStateException("All TypeInto-annotated in container method '" + className + "#" +
                    methodName + "' must have DynamicXpath or normal xpath");
        }

        if (dynamicXpath) {
            checkParametersCountTypeInto(annotations, className, methodName, numberOfArgsToXpathAndInto, args);
            // Argument slots are assigned by annotation index before blank locators are filtered
            // out, so a blank annotation still reserves its pair. Values go through
            // String.valueOf, so a number argument is typed as its decimal text.
            IntStream.range(0, annotations.length)
                    .mapToObj(i -> Triple.of(annotations[i], String.valueOf(args[i * 2]), String.valueOf(args[i * 2 + 1])))
                    .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                    .forEach(p -> {
                        LOG.debug(() -> String.format("TypeInto: %s", p.getLeft().value()));
                        if (p.getLeft().jsType()) {
                            // Only the locator argument is passed, in a one-element array, so each
                            // locator's placeholders receive just that value.
                            endpoint.jsType(() -> constructDynamicElement(p.getLeft().value(), p.getLeft().isStringDynamicXpath(), new String[]{p.getMiddle()}),
                                    p.getRight(), p.getLeft().clear(), p.getLeft().by());
                        } else {
                            endpoint.type(() -> constructDynamicElement(p.getLeft().value(), p.getLeft().isStringDynamicXpath(), new String[]{p.getMiddle()}),
                                    p.getRight(), p.getLeft().clear(), p.getLeft().by());
                        }
                        // The nested wait gets the complete argument array, not just the pair.
                        doWait(p.getLeft().andWait(), endpoint, args);
                    });
        } else {
            checkParametersCountTypeInto(annotations, className, methodName, numberOfArgsToInto, args);
            IntStream.range(0, annotations.length)
                    .mapToObj(i -> Pair.of(annotations[i], String.valueOf(args[i])))
                    .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                    .forEach(p -> {
                        LOG.debug(() -> String.format("TypeInto: %s", p.getLeft().value()));
                        if (p.getLeft().jsType()) {
                            // Static locators are passed as written. Unlike clicks and checks, no
                            // DynamicPathPart formatting happens here.
                            endpoint.jsType(p.getLeft()::value, p.getRight(), p.getLeft().clear(), p.getLeft().by());
                        } else {
                            endpoint.type(p.getLeft()::value, p.getRight(), p.getLeft().clear(), p.getLeft().by());
                        }
                        doWait(p.getLeft().andWait(), endpoint, args);
                    });
        }
    }

    private static void checkParametersCountTypeInto(TypeInto[] annotations, String className, String methodName, int expectedArgs, Object[] args) {
        if (annotations.length > 0 && (args == null || expectedArgs != args.length)) {
            throw new IllegalStateException("The number of arguments passed to a TypeInto-annotated method '" + className + "#" +
                    methodName + "' must match the annotation count (input params) and in case is used dynamic xpath " +
                    "must be two params for every annotations (xpath params and input param)!");
        }
    }

    private static boolean isContainsDynamicXpathInTypeInto(TypeInto[] annotations) {
        return Stream.of(annotations)
                .anyMatch(TypeInto::isStringDynamicXpath);
    }

    private static boolean checkNumbersOfDynamicXpathInTypeInto(TypeInto[] annotations) {
        return Stream.of(annotations)
                .allMatch(TypeInto::isStringDynamicXpath);
    }

    /**
     * Uses the same argument layout as doType, but each text argument is a file path, resolved to
     * an absolute path before typing. Typing always goes through the endpoint's regular type,
     * never jsType.
     */
    private static void doTypeFileUpload(WebEndpoint endpoint, Method method, Object[] args) {
        FileUpload[] annotations = method.getAnnotationsByType(FileUpload.class);
        String className = method.getDeclaringClass().getSimpleName();
        String methodName = method.getName();
        int numberOfArgs = annotations.length;
        int numberOfArgsDynamic = numberOfArgs * 2;
        boolean dynamicXpath = Stream.of(annotations).anyMatch(FileUpload::isStringDynamicXpath);

        // Mixing dynamic and static locators is rejected, as in doType.
        if (dynamicXpath && !Stream.of(annotations).allMatch(FileUpload::isStringDynamicXpath)) {
            throw new IllegalStateException("All TypeInto-annotated in container method '" + className + "#" +
                    methodName + "' must have DynamicXpath or normal xpath");
        }

        if (dynamicXpath) {
            checkParametersCountFileUpload(annotations, className, methodName, numberOfArgsDynamic, args);

            IntStream.range(0, annotations.length)
                    .mapToObj(i -> Triple.of(annotations[i], String.valueOf(args[(i * 2)]), String.valueOf(args[(i * 2 + 1)])))
                    .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                    .forEach(p -> {
                        LOG.debug(() -> String.format("TypeInto: %s", p.getLeft().value()));
                        // Example: "docs/a.pdf" found as a classpath resource in a directory
                        // becomes that file's absolute path, while an unknown name is resolved
                        // against the working directory.
                        String typeIn = buildFilePathString(p.getRight());
                        endpoint.type(() -> constructDynamicElement(p.getLeft().value(), p.getLeft().isStringDynamicXpath(), new String[]{p.getMiddle()}),
                                typeIn, p.getLeft().clear(), p.getLeft().by());
                        doWait(p.getLeft().andWait(), endpoint, args);
                    });
        } else {
            checkParametersCountFileUpload(annotations, className, methodName, numberOfArgs, args);
            IntStream.range(0, annotations.length)
                    .mapToObj(i -> Pair.of(annotations[i], String.valueOf(args[i])))
                    .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                    .forEach(p -> {
                        LOG.debug(() -> String.format("TypeInto: %s", p.getLeft().value()));
                        String typeIn = buildFilePathString(p.getRight());
                        endpoint.type(p.getLeft()::value, typeIn, p.getLeft().clear(), p.getLeft().by());
                        doWait(p.getLeft().andWait(), endpoint, args);
                    });
        }

    }

    private static void checkParametersCountFileUpload(FileUpload[] annotations, String className, String methodName, int expectedArgs, Object[] args) {
        if (annotations.length > 0 && (args == null || expectedArgs != args.length)) {
            throw new IllegalStateException("The number of arguments passed to a FileUpload-annotated method '" + className + "#" +
                    methodName + "' must match the annotation count (input params) and in case is used dynamic xpath " +
                    "must be two params for every annotations (xpath params and input param)!");
        }
    }

    /**
     * A classpath resource on disk is replaced by its file location, decoded from its URL. A
     * resource inside a jar, or one that is not found, falls back to the given path resolved
     * against the working directory.
     */
    private static String buildFilePathString(String path) {
        LOG.debug("Looking for file location of: " + path);

        try {
            // getResource returns null for an unknown path. The resulting NullPointerException is
            // caught below, and the path is kept as given.
            URL resource = Builders.class.getClassLoader().getResource(path);
            // A resource packed in a jar has a URL pointing inside the archive, which cannot
            // become a File, so its path is also kept as given.
            if (!resource.getFile().contains(".jar!")) {
                // Converting through the URI decodes escapes such as %20 in the file URL.
                path = new File(resource.toURI()).getPath();
            }
        } catch (NullPointerException | URISyntaxException e) {
            LOG.debug("Could not get file path for resource file: " + path + " Continuing as non-resource " +
                    "file.");
        }
        try {
            // Relative paths resolve against the working directory; absolute ones stay as they
            // are.
            path = new File(path).getAbsolutePath();
        } catch (NullPointerException e) {
            throw new HarnessException("Could not get absolute path for file: " + path);
        }
        LOG.debug("Path to file: " + path);
        return path;
    }

    private static void doWait(WebEndpoint endpoint, Method method, Object[] args) {
        Wait[] waits = method.getAnnotationsByType(Wait.class);
        String className = method.getDeclaringClass().getSimpleName();
        String methodName = method.getName();
        // The counter belongs to waits alone. A method with one dynamic @Wait and one dynamic
        // @Click uses args[0] for both, because each step starts counting at zero.
        AtomicInteger index = new AtomicInteger(0);

        // The count is checked before any wait runs, so a wrong count fails without touching the
        // browser.
        checkCountParametersWaitDynamicXpaths(waits, className, methodName, args);

        Arrays.stream(waits)
                .forEach(w -> {
                    if (w.isStringDynamicXpath()) {
                        doWait(w, endpoint, new Object[]{args[index.getAndIncrement()]});
                    } else {
                        doWait(w, endpoint, args);
                    }
                });
    }

    private static void doWait(Wait wait, WebEndpoint endpoint) {
        // Used for class-level waits, whose locators stay unformatted.
        doWait(wait, endpoint, null);
    }

    private static void doWait(Wait wait, WebEndpoint endpoint, Object[] args) {
        // Holds two independent actions. The element wait runs when value is non-empty, with each
        // locator formatted from the arguments. The fixed sleep runs when explicitWaitSeconds is
        // positive. When both are set, the element wait runs first; when neither is set, nothing
        // happens.
        Stream.<Optional<? extends Runnable>>of(
                Optional.of(wait.value())
                        .filter(ArrayUtils::isNotEmpty)
                        .map(present -> () -> endpoint.waitForElementsToLoad(wait.waitSecondsForElement(),
                                wait.by(),
                                wait.until(), constructDynamicElements(present, wait.isStringDynamicXpath(), args))),
                Optional.of(wait.explicitWaitSeconds())
                        .filter(s -> s > 0)
                        .map(s -> () -> endpoint.sleepSeconds(s))
        )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(Runnable::run);
    }

    private static void checkCountParametersWaitDynamicXpaths(Wait[] annotations, String className, String methodName,
                                                              Object[] args) {
        // Example: two dynamic waits need exactly two arguments, so a method with dynamic waits
        // can take no other parameters. With no dynamic waits, the argument count is not checked
        // here.
        long countDynamicXpaths = Stream.of(annotations).filter(Wait::isStringDynamicXpath).count();
        if (countDynamicXpaths >= 1 && countDynamicXpaths != args.length) {
            throw new IllegalStateException("The number of arguments passed to dynamic annotated method '" + className +
                    "#" + methodName + "' must match the annotations count with set dynamic xpath!");
        }
    }

    private static void doSelect(WebEndpoint endpoint, Method method, Object[] args) {
        Select[] annotations = method.getAnnotationsByType(Select.class);
        // The count must match exactly whenever a @Select is present. On a method that also has
        // @TypeInto, the same arguments must satisfy both counts.
        if (annotations.length > 0 && (args == null || annotations.length != args.length)) {
            throw new IllegalStateException("The number of arguments passed to a Select-annotated method '" +
                    method.getDeclaringClass().getSimpleName() + "#" + method.getName() + "' must match the annotation count!");
        }
        // Annotations pair with arguments by position. Pairs with a blank locator or a null
        // argument are skipped after pairing, so they keep their positions.
        IntStream.range(0, annotations.length)
                .mapToObj(i -> Pair.of(annotations[i], args[i]))
                .filter(p -> StringUtils.isNotBlank(p.getLeft().value()))
                .filter(p -> p.getRight() != null)
                .forEach(p -> {
                    LOG.debug(() -> String.format("Select: %s", p.getLeft().value()));
                    // selectByOrder treats the argument as an option index and casts it to int, so
                    // the argument must be an Integer.
                    if (p.getLeft().selectByOrder()) {
                        endpoint.selectByOptionOrder(p.getLeft().value(), (int) p.getRight(), p.getLeft().by());
                    } else if ((p.getRight() instanceof Integer) || (p.getRight() instanceof Long)) {
                        endpoint.selectByValue(p.getLeft().value(), String.valueOf(p.getRight()), p.getLeft().by());
                    } else {
                        // Any other argument selects by visible text: a SelectByValue contributes
                        // getValue, and anything else contributes its String.valueOf form.
                        String value;
                        if (SelectByValue.class.isInstance(p.getRight())) {
                            value = ((SelectByValue) p.getRight()).getValue();
                        } else {
                            value = String.valueOf(p.getRight());
                        }
                        endpoint.selectByVisibleText(p.getLeft().value(), value, p.getLeft().by());
                    }
                    // The nested wait receives the full argument array.
                    doWait(p.getLeft().andWait(), endpoint, args);
                });
    }

    private static void doCustomAction(Object proxy, Method method, WebEndpoint endpoint, Object[] args) {
        // Runs the default body of a @CustomAction method with the call's arguments. The conflict
        // check comes before the isDefault filter, so even an abstract @CustomAction method
        // carrying a conflicting annotation throws. An abstract one without conflicts does nothing
        // here.
        Optional
                .ofNullable(method)
                .filter(m -> m.isAnnotationPresent(CustomAction.class))
                .map(Builders::checkForConflictingAnnotations)
                .filter(Method::isDefault)
                .ifPresent(m -> invokeDefaultMethod(proxy, m, endpoint, args));
    }

    private static Method checkForConflictingAnnotations(Method method) {
        // Throws when any of the four annotation kinds is present. Otherwise it returns the method
        // unchanged so it can sit inside Optional.map.
        Stream.<Class<? extends Annotation>>of(Click.class, TypeInto.class, Select.class, ExecuteJavaScript.class)
                .map(method::getAnnotationsByType)
                .filter(ArrayUtils::isNotEmpty)
                .findAny()
                .ifPresent(a -> {
                    throw new IllegalStateException(
                            "Cannot use @CustomAction with neither of @Click, @TypeInto, @Select, @ExecuteJavaScript annotations");
                });

        return method;
    }

    private static void doExecuteScript(WebEndpoint endpoint, Method method, Object[] args) {
        // Non-blank scripts run in declaration order, each receiving the full argument array.
        Arrays.stream(method.getAnnotationsByType(ExecuteJavaScript.class))
                .filter(type -> StringUtils.isNotBlank(type.value()))
                .forEach(type -> endpoint.executeScript(type.value(), args));
    }

    /**
     * Uses the same argument scheme as doClick: each dynamic check consumes the next argument,
     * static checks get all arguments, and missing arguments become IllegalStateException.
     */
    private static void checkElement(WebEndpoint endpoint, Method method, Object[] args) {
        CheckElementPresent[] annotations = method.getAnnotationsByType(CheckElementPresent.class);
        AtomicInteger index = new AtomicInteger(0);
        Arrays.stream(annotations)
                .filter(v -> StringUtils.isNotBlank(v.value()))
                .forEach(check -> {
                    try {
                        if (check.isStringDynamicXpath()) {
                            checkElementPresent(endpoint, check, new Object[]{args[index.getAndIncrement()]});
                        } else {
                            checkElementPresent(endpoint, check, args);
                        }
                    } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                        throw new IllegalStateException(method.getDeclaringClass().getSimpleName() + "#" + method.getName() +
                                " The number of arguments passed to a CheckElementPresent-annotated method " +
                                "with isDynamicXpath = true parameter must match the annotation count!", e);
                    }
                });
    }

    private static void checkElementPresent(WebEndpoint endpoint, CheckElementPresent checkElement, Object[] args) {
        // Formats the locator with the given arguments and asks the endpoint whether at least one
        // matching element is present.
        endpoint.isAtLeastOneElementPresent(constructDynamicElement(checkElement.value(),
                checkElement.isStringDynamicXpath(), args), checkElement.by());
    }

    /**
     * Compares element text against expected values using the doType layout. In dynamic mode,
     * args[2i] fills the locator and args[2i+1] is the expected content; otherwise there is one
     * expected value per annotation.
     */
    private static void checkElementContent(WebEndpoint endpoint, Method method, Object[] args) {
        CheckElementContent[] annotations = method.getAnnotationsByType(CheckElementContent.class);
        String className = method.getDeclaringClass().getSimpleName();
        String methodName = method.getName();
        // When using DynamicXpathString, count parameters for xpath + count parameter
        int numberOfArgsToCheck = annotations.length;
        int numberOfArgsToXpathAndCheck = 2 * numberOfArgsToCheck;
        boolean dynamicXpath = isContainsDynamicXpathInCheckElementContent(annotations);
        // All methods should have dynamic xpath or standard (not dynamic) xpath
        if (dynamicXpath && !checkNumbersOfDynamicXpathInCheckElementContent(annotations)) {
            throw new IllegalStateException("All CheckElementContent-annotated in container method '" + className + "#" +
                    methodName + "' must have DynamicXpath or normal xpath");
        }

        if (dynamicXpath) {
            checkParametersCountCheckElementContent(annotations, className, methodName, numberOfArgsToXpathAndCheck, args);
            IntStream.range(0, annotations.length)
                    .mapToObj(i -> Triple.of(annotations[i], String.valueOf(args[i * 2]), String.valueOf(args[i * 2 + 1])))
                    .filter(check -> StringUtils.isNotBlank(check.getLeft().value()))
                    .forEach(check -> {
                        // Here the locator template itself is the format string, so the debug line
                        // shows the locator with its parameter filled in.
                        LOG.debug(() -> String.format("CheckElementContent: " + check.getLeft().value(), check.getMiddle()));
                        endpoint.checkElementContent(constructDynamicElement(check.getLeft().value(), check.getLeft()
                                .isStringDynamicXpath(), new String[]{check.getMiddle()}), check.getRight(), check.getLeft().by());
                    });
        } else {
            checkParametersCountCheckElementContent(annotations, className, methodName, numberOfArgsToCheck, args);
            // In the non-dynamic case each annotation compares against the argument at its own
            // position; the count check requires one argument per annotation.
            IntStream.range(0, annotations.length)
                    .filter(i -> StringUtils.isNotBlank(annotations[i].value()))
                    .forEach(i -> {
                        CheckElementContent check = annotations[i];
                        String value;
                        // A SelectByValue argument is unwrapped to getValue; other values are
                        // compared via String.valueOf.
                        if (SelectByValue.class.isInstance(args[i])) {
                            value = ((SelectByValue) args[i]).getValue();
                        } else {
                            value = String.valueOf(args[i]);
                        }
                        LOG.debug(() -> String.format("CheckElementContent: %s", check.value()));
                        endpoint.checkElementContent(check.value(), value, check.by());
                    });
        }
    }

    /**
     * With no annotations the check is skipped; otherwise args must be present and its length must
     * equal the expected count exactly.
     */
    private static void checkParametersCountCheckElementContent(CheckElementContent[] annotations, String className, String methodName, int expectedArgs, Object[] args) {
        if (annotations.length > 0 && (args == null || expectedArgs != args.length)) {
            throw new IllegalStateException("The number of arguments passed to a CheckElementContent-annotated method '" + className + "#" +
                    methodName + "' must match the annotation count (input params) and in case is used dynamic xpath " +
                    "must be two params for every annotations (xpath params and input param)!");
        }
    }

    private static boolean isContainsDynamicXpathInCheckElementContent(CheckElementContent[] annotations) {
        return Stream.of(annotations)
                .anyMatch(CheckElementContent::isStringDynamicXpath);
    }

    private static boolean checkNumbersOfDynamicXpathInCheckElementContent(CheckElementContent[] annotations) {
        return Stream.of(annotations)
                .allMatch(CheckElementContent::isStringDynamicXpath);
    }

    /**
     * Delegates to ReflectionUtils and supplies a function that builds the error text from the
     * class name, method name, current URL and underlying message. The result type is inferred at
     * the call site.
     */
    private static <T> T invokeDefaultMethod(Object proxy, Method method, WebEndpoint endpoint, Object... args) {
        return ReflectionUtils.invokeDefaultMethod(proxy, method, message -> String.format(
                "Error invoking method '%s#%s' (url: %s). Error message: %s",
                method.getDeclaringClass().getSimpleName(), method.getName(), endpoint.getCurrentUrl(), message), args);
    }

    /**
     * @param isStringDynamicXpath - if true, args must be sent as a String (not DynamicPathPart).
     */
    private static String constructDynamicElement(String path, boolean isStringDynamicXpath, Object[] args) {
        // In string mode only String arguments become format values; otherwise only
        // DynamicPathPart arguments do, through getValue. Other arguments are ignored, and null
        // args leave the path unchanged. Example: "//a[text()='%s']" with args ("Save", 3) in
        // string mode gives "//a[text()='Save']". If no argument matches, the path must contain no
        // % specifiers, or String.format throws.
        Optional<Object[]> dynamicXpath;
        if (isStringDynamicXpath) {
            dynamicXpath = Optional.ofNullable(args)
                    .map(a -> Arrays.stream(a)
                            .filter(String.class::isInstance)
                            .map(String.class::cast)
                            .toArray());
        } else {
            dynamicXpath = Optional.ofNullable(args)
                    .map(a -> Arrays.stream(a)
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
     * Applies the same arguments to every locator in the array, so each receives identical
     * substitutions.
     */
    private static String[] constructDynamicElements(String[] path, boolean isStringDynamicXpath, Object[] args) {
        return Arrays.stream(path)
                .map(p -> constructDynamicElement(p, isStringDynamicXpath, args))
                .toArray(String[]::new);
    }

    private static void doDismissAlert(WebEndpoint endpoint, Method method) {
        // The timeout is validated lazily, just before each annotation is handled. With two
        // annotations, the first alert is dismissed before an invalid timeout on the second
        // throws.
        Arrays.stream(method.getAnnotationsByType(DismissAlert.class)).peek(dismissAlert -> {
            if (dismissAlert.waitSecondsForAlert() <= 0) {
                throw new IllegalStateException("Your waitSecondsForAlert in DismissAlert annotation on " + method.getName() +
                        " can not be " + dismissAlert.waitSecondsForAlert() + " Set value to > 0");
            }
        }).forEach(s -> {
            // With expected text set, assertEquals fails the test on a mismatch before dismissing,
            // so the alert is left open.
            if (s.expectedAlertText().isEmpty()) {
                endpoint.dismissAlert(s.waitSecondsForAlert());
            } else {
                Assertions.assertEquals(s.expectedAlertText(), endpoint.getAlertText(s.waitSecondsForAlert()));
                endpoint.dismissAlert(s.waitSecondsForAlert());
            }
        });
    }

    private static void doAcceptAlert(WebEndpoint endpoint, Method method) {
        // Uses the same timeout validation and text check as dismissing, but the alert is
        // accepted.
        Arrays.stream(method.getAnnotationsByType(AcceptAlert.class)).peek(acceptAlert -> {
            if (acceptAlert.waitSecondsForAlert() <= 0) {
                throw new IllegalStateException("Your waitSecondsForAlert in AcceptAlert annotation on " + method.getName() +
                        " can not be " + acceptAlert.waitSecondsForAlert() + " Set value to > 0");
            }
        }).forEach(s -> {
            if (s.expectedAlertText().isEmpty()) {
                endpoint.acceptAlert(s.waitSecondsForAlert());
            } else {
                Assertions.assertEquals(s.expectedAlertText(), endpoint.getAlertText(s.waitSecondsForAlert()));
                endpoint.acceptAlert(s.waitSecondsForAlert());
            }
        });
    }
}
