/*
 * Reflection helpers for builder proxies. invokeDefaultMethod runs an interface's default method
 * body on a proxy, and invokeDefaultMethodByName finds such a method among the proxy class's
 * interfaces and runs it with no arguments. invokeObjectMethod answers Object methods by identity,
 * and getInterfaces lists every interface reachable from a class.
 */
package cz.obmerel.test.harness.support.reflect;

import cz.obmerel.test.harness.exception.HarnessException;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class ReflectionUtils {

    private ReflectionUtils() {
        //UTILITY
    }

    /**
     * Creates a Lookup through its private single-Class constructor, made accessible, so the
     * lookup has private access to the declaring interface. unreflectSpecial then binds the
     * default body itself rather than the proxy's dispatch, which would route back into the
     * invocation handler. Any Throwable, including one thrown by the default method, is wrapped in
     * HarnessException with a message built from the cause's message.
     */
    public static <T> T invokeDefaultMethod(Object proxy,
                                            Method method,
                                            Function<String, String> messageFormatSupplier,
                                            Object ...args) {
        Class<?> declaringClass = method.getDeclaringClass();
        try {
            Constructor<MethodHandles.Lookup> constructor =
                    MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            constructor.setAccessible(true);
            return (T) constructor
                    .newInstance(declaringClass)
                    .in(declaringClass)
                    .unreflectSpecial(method, declaringClass)
                    .bindTo(proxy)
                    .invokeWithArguments(args);
        } catch (Throwable e) {
            throw new HarnessException(messageFormatSupplier.apply(e.getMessage()), e);
        }
    }

    /**
     * Searches interfaces in getInterfaces' depth-first order and runs the first default method
     * with that name, passing no arguments. Returns empty when there is none, for example a REST
     * builder without defaultHeaders.
     */
    public static <T> Optional<T> invokeDefaultMethodByName(String methodName,
                                                            Object proxy,
                                                            Function<String, String> messageSupplier) {
        return getInterfaces(proxy.getClass())
                .stream()
                .flatMap(i -> Arrays.stream(i.getMethods()))
                .filter(m -> methodName.equals(m.getName()))
                .filter(Method::isDefault)
                .findFirst()
                .map(m -> invokeDefaultMethod(proxy, m, messageSupplier));
    }

    /**
     * Answers equals, hashCode and toString of a flow proxy by its identity, as Object does, so
     * that they run no flow handling.
     */
    public static Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
        // Any name other than equals or hashCode gets the first interface's name plus the hex
        // identity hash.
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }

    /**
     * The class itself is included only if it is an interface. An interface reached through two
     * paths appears twice, because the list is not de-duplicated.
     */
    public static List<Class<?>> getInterfaces(Class<?> clazz) {
        return doGetInterfaces(clazz, new ArrayList<>());
    }

    /**
     * Recursive depth-first walk: each interface is added, then its super-interfaces. The
     * accumulator is filled in place and returned.
     */
    private static List<Class<?>> doGetInterfaces(Class<?> clazz, List<Class<?>> accumulator) {
        if (clazz.isInterface()) {
            accumulator.add(clazz);
        }
        Arrays.stream(clazz.getInterfaces())
                .forEach(c -> doGetInterfaces(c, accumulator));
        return accumulator;
    }

}
