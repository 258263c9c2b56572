package cz.obmerel.test.harness.support.data;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helper class for creating builder instances.
 */
public final class Builders {

    private Builders() { }

    /**
     * <p>Creates and returns a fully initialized {@link DataProvider} instance capable of generating data. The
     * instance is a JDK dynamic proxy that handles each call as follows:</p>
     *
     * <ul><li>Methods declared by {@link StoreAccessor} are delegated to {@code harness}.</li>
     * <li>If the method is annotated as {@link Persists}, the proxy registers that call, and any later call of a
     * method beginning with {@code with} fails.</li>
     * <li>If the method begins with {@code with}, its first argument is memoized under the rest of the method name
     * (uncapitalized) and the proxy is returned.</li>
     * <li>If a value has been memoized under the method name, that value is returned.</li>
     * <li>If the method has a default implementation, the default implementation is called.</li>
     * <li>If the method is annotated as {@link Value}, the specified value converted to the return type is returned.</li>
     * <li>If the method is annotated as {@link Date}, the specified date is returned.</li>
     * <li>If the method is annotated as {@link Generate}, the specified generator is called with the method arguments.</li>
     * <li>Otherwise an {@link IllegalStateException} is thrown.</li>
     * </ul>
     *
     * <p>Every resolved value is memoized under the name of the called method.</p>
     *
     * @param builder the data provider interface to be implemented
     * @param harness the parent Harness to take the test properties from (if needed)
     * @param <B> the type parameter corresponding to the element being built
     * @return a fully initialized {@link DataProvider} instance capable of generating data
     */
    @SuppressWarnings("unchecked")
    public static <B extends DataProvider<B>> B newDataBuilder(Class<B> builder, StoreAccessor harness) {
        // The context class loader must see the builder interface; the proxy implements only that
        // interface, so casting to B is sound.
        return (B) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class[] { builder }, new DataProviderInvocationHandler(harness));
    }

    /**
     * The data source invocation handler.
     *
     * @see Builders#newDataBuilder(Class, StoreAccessor)
     */
    private static class DataProviderInvocationHandler implements InvocationHandler {

        /**
         * Holds both values passed to with-methods and every resolved result, so a property
         * computed once keeps returning the same value for this proxy.
         */
        private final Map<String, Object> values = new HashMap<>();
        private final StoreAccessor harness;
        /**
         * Null until a Persists method is called; once set it is never cleared, so the proxy stays
         * locked for later with-calls.
         */
        private String persistingMethod;

        public DataProviderInvocationHandler(StoreAccessor harness) {
            this.harness = harness;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
            // StoreAccessor methods, those it inherits included, bypass the handler chain, so their
            // results are never memoized.
            if (Arrays.asList(StoreAccessor.class.getMethods()).contains(method)) {
                return method.invoke(harness, args);
            }

            // Order matters: handlers run lazily and the first non-empty result wins, so a
            // memoized value beats a default method, and a default method beats Value, Date and
            // Generate.
            return Stream.<Supplier<Optional<?>>>of(
                    () -> handlePersists(method),
                    () -> handleWith(proxy, method, args),
                    () -> handleGet(method),
                    () -> handleDefault(proxy, method, args),
                    () -> handleValue(method),
                    () -> handleDate(method),
                    () -> handleGenerate(method, args))
                .map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(v -> {
                    // Memoizing under the method name means the next call with different arguments
                    // still returns this first value.
                    values.put(method.getName(), v);
                    return v;
                })
                .orElseThrow(() -> new IllegalStateException("Could not handle method: " + proxy.getClass().getInterfaces()[0].getSimpleName() + "#" + method.getName()));
        }

        /**
         * Only records the persisting method and always yields empty, so the chain continues to
         * produce its result.
         */
        private Optional<?> handlePersists(Method method) {
            Optional.ofNullable(method.getAnnotation(Persists.class))
                .ifPresent(a -> persistingMethod = method.getName());

            return Optional.empty();
        }

        /**
         * Any name starting with "with" matches, including a bare "with"; args[0] throws if the
         * method has no parameters.
         */
        private Optional<?> handleWith(Object proxy, Method method, Object[] args) {
            return Optional.of(method)
                .filter(m -> m.getName().startsWith("with"))
                .map(m -> {
                    if (persistingMethod != null) {
                        throw new IllegalStateException(String.format("Method NonClient#%s attempted to modify the entity after it had been persisted in NonClient#%s. Please do all modifications before persisting.", method.getName(), persistingMethod));
                    }

                    // For example, withFirstName stores under firstName, so a later firstName()
                    // call returns it through handleGet.
                    String paramName = StringUtils.uncapitalize(m.getName().replaceFirst("with", ""));
                    values.put(paramName, args[0]);
                    return proxy;
                });
        }

        /**
         * A stored null maps to empty, so a null passed to a with-method falls through to the
         * later handlers.
         */
        private Optional<?> handleGet(Method method) {
            return Optional.of(method.getName())
                .map(values::get);
        }

        private Optional<?> handleDefault(Object proxy, Method method, Object[] args) {
            return Optional.of(method)
                .filter(Method::isDefault)
                .map(m -> ReflectionUtils.invokeDefaultMethod(proxy, m, message -> String.format("Error invoking method %s. Error message: %s", m.getName(), message), args));
        }

        /**
         * If conversion falls back to returning a String for a non-String return type, the value
         * is dropped and the chain continues.
         */
        private Optional<?> handleValue(Method method) {
            return Optional.ofNullable(method.getAnnotation(Value.class))
                .map(v -> ConvertUtils.convert(v.value(), method.getReturnType()))
                .filter(v -> String.class.isAssignableFrom(method.getReturnType()) ||
                    !String.class.isInstance(v));
        }

        /**
         * With year 0 the month and day are ignored; otherwise they must form a valid date or
         * LocalDate.of throws.
         */
        private Optional<?> handleDate(Method method) {
            return Optional.ofNullable(method.getAnnotation(Date.class))
                .map(d -> java.util.Date.from(
                    Optional.of(d.year())
                        .filter(y -> y == 0)
                        .map(y -> LocalDate.now())
                        .orElseGet(() -> LocalDate.of(d.year(), d.month(), d.dayOfMonth()))
                        .plusDays(d.plusDays())
                        .minusDays(d.minusDays())
                        .atStartOfDay()
                        .atZone(ZoneId.systemDefault())
                        .toInstant()));
        }

        /**
         * The generator receives the call arguments, which are null for a no-argument method.
         */
        private Optional<?> handleGenerate(Method method, Object[] args) {
            return Optional.ofNullable(method.getAnnotation(Generate.class))
                .map(g -> harness.generate(g.value(), args));
        }
    }
}
