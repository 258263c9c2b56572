package cz.obmerel.test.harness.support.greenscreen;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.greenscreen.GreenScreenEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper class for creating builder instances.
 */
public final class Builders {

    private static final Logger LOG = LogManager.getLogger(Builders.class);

    private Builders() { }

    /**
     * <p>Creates and returns a fully initialized {@link GreenScreenFlow} instance backed by a JDK dynamic proxy.</p>
     *
     * <p>On creation, the type-level {@link CheckScreenContains} (text required), {@link StoreContent} and {@link Log}
     * annotations of all interfaces implemented by the flow are processed.</p>
     *
     * <p>Methods of {@link StoreAccessor}, inherited ones included, are delegated to {@code harness}. For any other method, its
     * annotations are processed in this order:</p>
     *
     * <ol><li>{@link CheckScreenContains} - the screen text at the position is compared with the annotation text, or
     * with the next method argument if the text is blank; a mismatch throws a {@link HarnessException}.</li>
     * <li>{@link Log} - the screen text at the position is logged via the harness.</li>
     * <li>{@link StoreContent} - the screen text at the position is stored in the harness under the given key.</li>
     * <li>{@link Type} - the annotation text, or the next method argument if the text is blank, is typed at the
     * position.</li>
     * <li>{@link KeyPress} - each key is pressed in the declared order.</li></ol>
     *
     * <p>If a method carries {@link CheckScreenContains} or {@link Type} annotations, arguments not consumed by that
     * annotation kind cause an {@link IllegalStateException}. Blank screen content for {@link Log} or
     * {@link StoreContent} causes a {@link HarnessException}.</p>
     *
     * <p>{@link Builder#then(Function)} applies the passed function to the proxy. Otherwise, if the method's return
     * type is another {@link GreenScreenFlow}, a new flow of that type is created; else the proxy itself is returned
     * where the return type takes it, and null otherwise. equals, hashCode and toString answer by the proxy's identity.</p>
     *
     * @param <A> the {@link GreenScreenFlow} type to be instantiated
     * @param flow the flow to be built
     * @param endpoint the related green screen endpoint
     * @param harness the harness used for storing and logging
     * @return a fully initialized {@link GreenScreenFlow} instance capable of handling green screen operations
     */
    @SuppressWarnings("unchecked")
    public static <A extends GreenScreenFlow<A>> A newGreenScreenFlowBuilder(Class<A> flow, GreenScreenEndpoint endpoint, StoreAccessor harness) {
        // The type-level checks run right after creation, so a wrong screen fails when the flow is
        // built, not at its first call.
        A builder = (A) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { flow }, getInvocationHandler(endpoint, harness));

        processClassAnnotations(builder, endpoint, flow, harness);

        return builder;
    }

    private static <A extends GreenScreenFlow<A>> void processClassAnnotations(A builder, GreenScreenEndpoint endpoint, Class<A> flow, StoreAccessor harness) {
        // Collects the whole interface hierarchy, including GreenScreenFlow and Builder; an
        // interface reachable by two paths is listed twice and its annotations run twice.
        List<Class<?>> interfaces = getInterfaces(builder.getClass(), new ArrayList<>());

        doCheckScreenContains(
            endpoint,
            flow,
            interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(CheckScreenContains.class)))
                .toArray(CheckScreenContains[]::new));

        doStoreElementContent(
            endpoint,
            harness,
            interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(StoreContent.class)))
                .toArray(StoreContent[]::new));

        doLog(
            endpoint,
            harness,
            interfaces.stream()
                .flatMap(i -> Arrays.stream(i.getAnnotationsByType(Log.class)))
                .toArray(Log[]::new));
    }

    /**
     * Depth-first; the accumulator is filled in place and also returned.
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
     * The green screen flow invocation handler.
     *
     * @see #newGreenScreenFlowBuilder(Class, GreenScreenEndpoint, StoreAccessor)
     */
    private static InvocationHandler getInvocationHandler(GreenScreenEndpoint endpoint, StoreAccessor harness) {
        return (proxy, method, args) -> {
            if (Arrays.asList(StoreAccessor.class.getMethods()).contains(method)) {
                return method.invoke(harness, args);
            }
            if (Object.class.equals(method.getDeclaringClass())) {
                return ReflectionUtils.invokeObjectMethod(proxy, method, args);
            }

            // The order inside builderOperations is fixed: checks and reads precede typing and key
            // presses, so they see the screen before it changes.
            return builderOperations(endpoint, harness, proxy, method, args);
        };
    }

    private static Object handleReturnType(GreenScreenEndpoint endpoint, Object proxy, Method method, Object[] args, StoreAccessor harness) {
        return Stream.<Supplier<Optional<Object>>>of(
            () -> handleThen(proxy, method, args),
            () -> resolveScreen(endpoint, proxy, method, harness))
        .map(Supplier::get)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElse(null);
    }

    /**
     * Matches only Builder.then itself; if its argument is not a Function, the call falls through
     * to screen resolution.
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

    private static Object builderOperations(GreenScreenEndpoint endpoint, StoreAccessor harness, Object proxy, Method method, Object[] args) {
        doCheckScreenContains(endpoint, method, args);
        doLog(endpoint, harness, method.getAnnotationsByType(Log.class));
        doStoreElementContent(endpoint, harness, method.getAnnotationsByType(StoreContent.class));
        doType(endpoint, method, args);
        doKeyPress(endpoint, method);

        return handleReturnType(endpoint, proxy, method, args, harness);
    }

    /**
     * Each check reads exactly as many characters as the expected text, so a shorter value on
     * screen followed by other text still passes.
     */
    private static void doCheckScreenContains(GreenScreenEndpoint endpoint, Method method, Object[] args) {
        CheckScreenContains[] annotations = method.getAnnotationsByType(CheckScreenContains.class);
        zipArgsAndExplicitValues(annotations, CheckScreenContains::text, method, args)
            .forEach(p -> {
                LOG.debug(() -> String.format("CheckScreenContains at row %s, column %s: '%s'", p.getLeft().row(), p.getLeft().column(), p.getRight()));

                String actual = endpoint.getText(p.getLeft().row(), p.getLeft().column(), p.getRight().length());
                if (!p.getRight().equals(actual)) {
                    throw new HarnessException(String.format("%s#%s: Found '%s' at row %s, column %s, but expected '%s'",
                        method.getDeclaringClass().getSimpleName(), method.getName(), actual,
                        p.getLeft().row(), p.getLeft().column(), p.getRight()));
                }
            });
    }

    private static void doCheckScreenContains(GreenScreenEndpoint endpoint, Class<?> flow, CheckScreenContains[] annotations) {
        // Type-level checks have no method arguments to draw from, so every text must be explicit.
        if (Arrays.stream(annotations).anyMatch(a -> StringUtils.isBlank(a.text()))) {
            throw new IllegalStateException("Class-level CheckScreenContains annotations must have its text specified");
        }
        
        Arrays.stream(annotations)
            .forEach(a -> {
                LOG.debug(() -> String.format("CheckScreenContains at row %s, column %s: '%s'", a.row(), a.column(), a.text()));

                String actual = endpoint.getText(a.row(), a.column(), a.text().length());
                if (!a.text().equals(actual)) {
                    throw new HarnessException(String.format("%s: Found '%s' at row %s, column %s, but expected '%s'",
                        flow.getSimpleName(), actual,
                        a.row(), a.column(), a.text()));
                }
            });
    }

    /**
     * A null or blank read fails the call; the default length 0 presumably reads nothing, so
     * length must be set.
     */
    private static void doLog(GreenScreenEndpoint endpoint, StoreAccessor harness, Log[] logs) {
        Arrays.stream(logs)
            .forEach(log -> Optional.ofNullable(endpoint.getText(log.row(), log.column(), log.length()))
                .filter(StringUtils::isNotBlank)
                .map(c -> {
                    harness.log(log.level(), log.template(), c);
                    return c;
                })
                .orElseThrow(() -> new HarnessException("Screen content could not be read")));
    }

    /**
     * Fails on blank content, so a field that is legitimately empty cannot be stored.
     */
    private static void doStoreElementContent(GreenScreenEndpoint endpoint, StoreAccessor harness, StoreContent[] secs) {
        Arrays.stream(secs)
            .forEach(sec -> Optional.ofNullable(endpoint.getText(sec.row(), sec.column(), sec.length()))
                .filter(StringUtils::isNotBlank)
                .map(c -> {
                    LOG.debug(() -> String.format("StoreContent: %s", c));
                    harness.store(sec.storeKey(), c);
                    return c;
                })
                .orElseThrow(() -> new HarnessException("Screen content could not be read")));
                    
    }

    private static void doType(GreenScreenEndpoint endpoint, Method method, Object[] args) {
        Type[] annotations = method.getAnnotationsByType(Type.class);
        zipArgsAndExplicitValues(annotations, Type::text, method, args)
            .forEach(p -> {
                LOG.debug(() -> String.format("Type at row %s, column %s: '%s'", p.getLeft().row(), p.getLeft().column(), p.getRight()));
                endpoint.type(p.getLeft().row(), p.getLeft().column(), p.getRight());
            });
    }

    /**
     * Annotations with explicit text consume no argument; blank ones take the next argument in
     * order.
     */
    private static <A> List<Pair<A, String>> zipArgsAndExplicitValues(A[] annotations, Function<A, String> extractor, Method method, Object[] args) {
        if (ArrayUtils.isEmpty(annotations)) {
            return Collections.emptyList();
        }
        
        // args is null for a no-argument method; polling an empty queue gives null, which becomes
        // the string "null".
        LinkedList<Object> argsQueue = args == null ? new LinkedList<>() : new LinkedList<>(Arrays.asList(args));
        List<Pair<A, String>> pairs = Arrays.stream(annotations)
            .map(a -> Pair.of(a, Optional.of(extractor.apply(a))
                .filter(StringUtils::isNotBlank)
                .orElseGet(() -> String.valueOf(argsQueue.poll()))))
            .collect(Collectors.toList());
        
        // Leftover arguments fail; missing ones do not throw here but yield "null" as the value.
        if (!argsQueue.isEmpty()) {
            throw new IllegalStateException("The number of arguments passed to method '" + method.getDeclaringClass().getSimpleName() + "#" + method.getName() + "' plus explicit declarations (i.e. those via Annotation#text()) must match the annotation count!");
        }

        return pairs;
    }
    
    /**
     * Runs last, after typing, in declaration order.
     */
    private static void doKeyPress(GreenScreenEndpoint endpoint, Method method) {
        Arrays.stream(method.getAnnotationsByType(KeyPress.class))
            .forEach(ks -> endpoint.pressKey(ks.value()));
    }

    private static <A extends GreenScreenFlow<A>> Optional<Object> resolveScreen(GreenScreenEndpoint endpoint, Object proxy, Method method, StoreAccessor harness) {
        return Stream.<Supplier<Optional<?>>>of(
                () -> handleScreenFlowReturnType(endpoint, proxy, method, harness),
                () -> Optional.of(proxy).filter(method.getReturnType()::isInstance))
            .map(Supplier::get)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(Object.class::cast)
            .findFirst();        
        
    }
    
    /**
     * Only a return type the proxy does not already implement starts a new flow, so methods
     * returning their own flow type keep the same proxy.
     */
    private static <A extends GreenScreenFlow<A>> Optional<A> handleScreenFlowReturnType(GreenScreenEndpoint endpoint, Object proxy, Method method, StoreAccessor harness) {
        return Optional.of(method.getReturnType())
            .filter(rt -> !rt.isInstance(proxy))
            .filter(GreenScreenFlow.class::isAssignableFrom)
            .map(screen -> {
                LOG.debug(() -> String.format("Screen (return): %s", screen.getSimpleName()));
                // Creating the next flow runs its type-level checks against the screen now shown.
                return newGreenScreenFlowBuilder((Class<A>) screen, endpoint, harness);
            });
    }
}
