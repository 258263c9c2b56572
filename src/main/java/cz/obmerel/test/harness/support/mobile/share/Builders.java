/*
 * Creates dynamic proxies for MobileFlow interfaces and routes every call made on them. Calls to
 * StoreAccessor's methods go to the harness, and Object methods are handled reflectively. Any
 * other call first tries the terminal operations (a then with a Function argument, then reading
 * element content). If neither yields a value, it runs the platform-specific builder operations
 * and resolves which flow to return. Android or iOS handling is chosen on each call from the
 * harness, and every proxy created along the way shares the same endpoint and harness.
 */
package cz.obmerel.test.harness.support.mobile.share;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.MobileEndpoint;
import cz.obmerel.test.harness.endpoints.smartbanka.MobilePlatform;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mobile.android.AndroidBuilders;
import cz.obmerel.test.harness.support.mobile.ios.IosBuilders;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;
import cz.obmerel.test.harness.support.web.Builder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.openqa.selenium.WebDriverException;

public class Builders {

    private Builders() {
    }

    /**
     * Class-level annotations are processed right after the proxy is created and before it is
     * returned. They therefore take effect each time a flow is entered, including flows reached
     * through handleView or handleReturnType.
     */
    public static <A extends MobileFlow<A>> A newMobileFlowBuilder(Class<A> pageFlow, MobileEndpoint endpoint, StoreAccessor harness) {
        A builder = (A) Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                new Class[]{pageFlow},
                getInvocationHandler(endpoint, harness));
        processClassAnnotations(builder, harness, endpoint);
        return builder;
    }

    private static InvocationHandler getInvocationHandler(MobileEndpoint endpoint, StoreAccessor harness) {
        return (proxy, method, args) -> {

            // Matching uses Method equality, so only the exact methods that StoreAccessor reports
            // are forwarded to the harness.
            if (Arrays.asList(StoreAccessor.class.getMethods()).contains(method)) {
                return method.invoke(harness, args);
            }
            if (Object.class.equals(method.getDeclaringClass())) {
                return ReflectionUtils.invokeObjectMethod(proxy, method, args);
            }

            try {
                // builderOperations is evaluated only when no terminal operation produced a value.
                // A then function that returns null also counts as no value, because Optional.map
                // turns null into empty.
                return doTerminalOperations(endpoint, proxy, harness, method, args)
                        .orElseGet(builderOperations(endpoint, harness, proxy, method, args));
            } catch (WebDriverException e) {
                throw new HarnessException(String.format("Error invoking method '%s#%s'. Error message: %s", method.getDeclaringClass().getSimpleName(),
                        method.getName(),
                        e.getMessage()), e);
            }
        };
    }

    private static Supplier<Object> builderOperations(MobileEndpoint endpoint, StoreAccessor harness, Object proxy, Method method, Object[] args) {
        return () -> {
            checkAnnotationType(endpoint, harness, proxy, method, args);
            return resolveView(endpoint, proxy, method, harness);
        };
    }

    private static void checkAnnotationType(MobileEndpoint endpoint, StoreAccessor harness, Object proxy, Method method, Object[] args) {
        if (MobilePlatform.isAndroid(harness))
            AndroidBuilders.androidBuilderOperations(endpoint, method, proxy, args);
        else
            IosBuilders.iosBuilderOperations(endpoint, proxy, method, args);
    }

    private static <A extends MobileFlow<A>> void processClassAnnotations(A builder, StoreAccessor harness, MobileEndpoint endpoint) {
        if (MobilePlatform.isAndroid(harness))
            AndroidBuilders.processClassAnnotations(builder, endpoint);
        else
            IosBuilders.processClassAnnotations(builder, endpoint);
    }

    private static Optional<Object> doTerminalOperations(MobileEndpoint endpoint, Object proxy, StoreAccessor store,
                                                 Method method, Object[] args) {

        // The suppliers keep the checks lazy, so element content is read only when handleThen
        // found nothing.
        return Stream.<Supplier<Optional<Object>>>of(
                () -> handleThen(proxy, method, args),
                () -> doGetElementContent(endpoint, method, store))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();
    }

    private static Optional<Object> doGetElementContent(MobileEndpoint endpoint, Method method, StoreAccessor store) {
        if (MobilePlatform.isAndroid(store)) {
            return AndroidBuilders.doAndroidGetElementContent(endpoint, method);
        }
        return IosBuilders.doIosGetElementContent(endpoint, method);
    }

    private static Optional<Object> handleThen(Object proxy, Method method, Object[] args) {
        // Applies only when the invoked method equals a then method of Builder and its first
        // argument is a Function; that function is then applied to the proxy. args[0] is read only
        // after the method matches.
        return Arrays.stream(Builder.class.getMethods())
                .filter(m -> "then".equals(m.getName()))
                .filter(method::equals)
                .findFirst()
                .map(m -> args[0])
                .filter(Function.class::isInstance)
                .map(Function.class::cast)
                .map(f -> f.apply(proxy));
    }

    private static <A extends MobileFlow<A>> A resolveView(MobileEndpoint endpoint, Object proxy, Method method, StoreAccessor harness) {
        // An explicit View annotation takes precedence over the return type. The last supplier
        // always yields the proxy, so the final get cannot fail, and calls that match neither keep
        // returning the current flow.
        return Stream.<Supplier<Optional<A>>>of(
                () -> handleView(endpoint, method, harness),
                () -> handleReturnType(endpoint, proxy, method, harness),
                () -> Optional.of((A) proxy))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .get();
    }

    protected static <A extends MobileFlow<A>> Optional<A> handleView(MobileEndpoint endpoint, Method method, StoreAccessor harness) {
        return Arrays.stream(method.getAnnotationsByType(View.class))
                .findFirst()
                .map(View::value)
                .map(view -> newMobileFlowBuilder((Class<A>) view, endpoint, harness));
    }

    protected static <A extends MobileFlow<A>> Optional<A> handleReturnType(MobileEndpoint endpoint, Object proxy, Method method, StoreAccessor harness) {
        // A return type the proxy already implements leaves the current proxy in place. For
        // example, a method returning a different MobileFlow subtype gets a new proxy of that
        // type, while void fails the MobileFlow check and yields empty.
        return Optional.of(method.getReturnType())
                .filter(rt -> !rt.isInstance(proxy))
                .filter(MobileFlow.class::isAssignableFrom)
                .map(page -> newMobileFlowBuilder((Class<A>) page, endpoint, harness));
    }

    /**
     * Error messages are prefixed with the declaring interface and method name, in the same format
     * the invocation handler uses.
     */
    protected static <T> T invokeDefaultMethod(Object proxy, Method method, Object... args) {
        return ReflectionUtils.invokeDefaultMethod(proxy,
                method,
                msg -> String.format("Error invoking method '%s#%s'. Error message: %s", method.getDeclaringClass().getSimpleName(), method.getName(), msg),
                args);
    }
}
