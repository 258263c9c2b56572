/*
 * Builds MWF request builders as dynamic proxies. newMwfBuilder picks an API version from the
 * request interface's ApiVersion annotation and the configured environment, then wraps a handler
 * that records each @Parameter setter call in a map. send passes these to the ILODS server
 * endpoint: the request interface's simple name, that version, the client, the recorded
 * parameters, and the output names read from the response interface. The returned map is wrapped
 * in a second proxy whose @Parameter getters read from it, turning lists and nested maps into
 * typed objects. The raw map is also stored in the harness, and the typed response is handed to
 * response loggers.
 */
package cz.obmerel.test.harness.support.mwf;

import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.ilodsserver.IlodsServerEndpoint;
import cz.obmerel.test.harness.support.util.BaseRequestBuilder;
import cz.obmerel.test.harness.support.util.RequestPoll;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

import static java.lang.Thread.currentThread;
import static java.lang.reflect.Proxy.newProxyInstance;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

public final class Builders {

    private Builders() {
        //Utility class
    }

    /**
     * The proxy also implements RequestPoll, so the poll methods handled by the base builder can
     * be called on it. The request's simple class name becomes the MWF service name sent on every
     * call.
     */
    public static <RESP, R extends MwfRequest<R, RESP>> R newMwfBuilder(Class<R> request,
                                                                        TifClient tifClient,
                                                                        StoreAccessor harness) {
        return (R) newProxyInstance(currentThread().getContextClassLoader(),
                new Class[] { request, RequestPoll.class },
                new RequestBuilderInvocationHandler<>(request.getSimpleName(),
                        getApiVersion(request, harness),
                        tifClient,
                        harness.getEndpoint(IlodsServerEndpoint.class),
                        harness));
    }

    /**
     * The environment match ignores case because the config value is upper-cased: 'tst1' selects
     * versionTST1(). Any other environment, or a class without the annotation, keeps 001. When the
     * annotation is present, the ENVIRONMENT_TYPE config must be non-null.
     */
    private static <RESP, R extends MwfRequest<R, RESP>> String getApiVersion(Class<R> request, StoreAccessor harness) {
        String version = "001";
        ApiVersion apiVersion = request.getAnnotation(ApiVersion.class);
        if (apiVersion != null) {
            switch (harness.getConfig(HarnessConfigConstants.ENVIRONMENT_TYPE).toUpperCase()) {
                case "TST3":
                    version = apiVersion.versionTST3();
                    break;
                case "TST1":
                    version = apiVersion.versionTST1();
                    break;
                case "PPE":
                    version = apiVersion.versionPPE();
                    break;
                case "EDU":
                    version = apiVersion.versionEDU();
                    break;
            }
        }
        return version;
    }

    /**
     * There is one instance per proxy, and it holds the parameters set so far, so a builder is
     * stateful and values accumulate across setter calls until send.
     */
    private static class RequestBuilderInvocationHandler<RESP> extends BaseRequestBuilder<RESP> implements InvocationHandler {

        private final String name;
        private final String apiVersion;
        private TifClient tifClient;
        private IlodsServerEndpoint endpoint;
        private final Map<String, Object> params = new HashMap<>();

        private RequestBuilderInvocationHandler(String name,
                                                String apiVersion,
                                                TifClient tifClient,
                                                IlodsServerEndpoint endpoint,
                                                StoreAccessor harness) {
            super(harness);
            this.name = name;
            this.apiVersion = apiVersion;
            this.tifClient = tifClient;
            this.endpoint = endpoint;
        }

        /**
         * Each handler returns empty when the method is not its own. The stream is lazy, so
         * handlers run in order and stop at the first present result. handleParams comes last
         * because it returns the proxy for any method, which lets chained setters keep returning
         * the builder.
         */
        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) {
            return Stream.<Supplier<Optional<?>>>of(() -> handleLog(proxy, method, args),
                    () -> handleThen(proxy, method, args),
                    () -> handlePollUntil(proxy, method, args),
                    () -> handlePollDelay(proxy, method, args),
                    () -> handlePollRetries(proxy, method, args),
                    () -> handlePollEvalFunction(proxy, method, args),
                    () -> handleSend(proxy, method),
                    () -> handleParams(proxy, method, args))
                    .map(Supplier::get)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not handle method: " +
                            proxy.getClass().getInterfaces()[0].getSimpleName() + "#" + method.getName()));
        }

        private Optional<Object> handleParams(Object proxy, Method method, Object[] args) {
            ofNullable(method.getAnnotation(Parameter.class))
                    .filter(p -> ArrayUtils.isNotEmpty(args))
                    .ifPresent(p -> {
                        if (args[0] instanceof Collection) {
                            List<Map<String, Object>> collection =
                                    ((Collection<Object>) args[0])
                                            .stream()
                                            .filter(MwfData.class::isInstance)
                                            .map(s -> ((MwfData) s).getParams())
                                            .collect(Collectors.toList());
                            params.put(p.name(), collection);
                        } else {
                            params.put(p.name(), args[0]);
                        }
                    });
            return Optional.of(proxy);
        }

        /**
         * Only a method named send triggers the endpoint call.
         */
        private Optional<RESP> handleSend(Object proxy, Method method) {
            return Optional
                    .of(method)
                    .filter(m -> "send".equals(m.getName()))
                    .flatMap(m -> doSend(proxy));
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Optional<RESP> doSend(Object proxy) {
            // The output names are every @Parameter name declared on the response interface's
            // public methods; they tell the endpoint which values to return.
            Class<RESP> responseClass = getResponseClass(proxy);
            Set<String> outputParamNames = Arrays.stream(responseClass.getMethods())
                    .map(m -> m.getAnnotation(Parameter.class))
                    .filter(Objects::nonNull)
                    .map(Parameter::name)
                    .collect(Collectors.toSet());
            // A null result from the endpoint gives an empty Optional. Otherwise the raw map is
            // stored under the response interface's simple name, and loggers receive the typed
            // proxy.
            return ofNullable(this.endpoint.callMWF(this.name, this.apiVersion, tifClient, params, outputParamNames))
                    .map(response -> {
                        RESP responseProxy = toResponse(responseClass, response);
                        this.harness.store(responseClass.getSimpleName(), response);
                        this.responseLoggers.forEach(l -> l.accept(responseProxy));
                        return responseProxy;
                    });
        }

        private RESP toResponse(Class<RESP> responseClass, Map<String, Object> outputParameters) {
            return (RESP) newProxyInstance(currentThread().getContextClassLoader(),
                    new Class[] { responseClass },
                    new ResponseInvocationHandler(outputParameters));
        }

        /**
         * Reads RESP from the proxy. The proxy's first interface is the request interface, whose
         * first generic super-interface must be MwfRequest<R, RESP>, and index 1 is RESP. If
         * another interface comes first in the request's extends clause, this cast fails.
         */
        private static <R> Class<R> getResponseClass(Object proxy) {
            return  (Class<R>) ((ParameterizedType) ((Class) proxy
                    .getClass()
                    .getGenericInterfaces()[0])
                    .getGenericInterfaces()[0])
                    .getActualTypeArguments()[1];
        }

        /**
         * Backs a response proxy with the output map from the endpoint, keeping a reference to it
         * and reading it on each getter call.
         */
        private static class ResponseInvocationHandler implements InvocationHandler {

            private final Map<String, Object> outputParameters;

            public ResponseInvocationHandler(Map<String, Object> outputParameters) {
                this.outputParameters = outputParameters;
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // A getter without @Parameter, or whose name is absent from the map, returns null.
                // Otherwise the conversions are tried in order: a List of typed items, then a
                // single typed object, then the raw value, so for example a String comes back
                // as-is.
                return ofNullable(method.getAnnotation(Parameter.class))
                        .map(Parameter::name)
                        .map(this.outputParameters::get)
                        .flatMap(p ->
                                Stream.<Supplier<Optional<?>>>of(() -> extractCollection(method, p),
                                        () -> extractObject(method, p),
                                        () -> of(p))
                                        .map(Supplier::get)
                                        .filter(Optional::isPresent)
                                        .map(Optional::get)
                                        .findFirst())
                        .orElse(null);
            }

            /**
             * When the value is a map, builds the getter's return type through a public
             * constructor that takes exactly one Map. A value that isn't a map, or a type without
             * such a constructor, falls through to the raw value. Constructor failures become
             * IllegalArgumentException.
             */
            private Optional<?> extractObject(Method method, Object param) {
                return Arrays.stream(method.getReturnType().getConstructors())
                        .filter(c -> param instanceof Map)
                        .filter(c -> c.getParameterTypes().length == 1 && Map.class.equals(c.getParameterTypes()[0]))
                        .findFirst()
                        .map(c -> {
                            try {
                                return c.newInstance(param);
                            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                                throw new IllegalArgumentException("Failed to map parameter", e);
                            }
                        });
            }

            /**
             * Applies only when the declared return type is exactly List and the value is a
             * collection. The element class comes from the generic argument, so List<Item> builds
             * each element with Item's public Map constructor. Elements are expected to be maps,
             * and an element class without that constructor throws IllegalArgumentException.
             */
            private Optional<?> extractCollection(Method method, Object param) {
                return of(param)
                        .filter(p -> List.class.equals(method.getReturnType()))
                        .filter(Collection.class::isInstance)
                        .map(Collection.class::cast)
                        .map(c -> {
                            Class<?> dataType = (Class<?>)((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
                            return c
                                    .stream()
                                    .map(i -> {
                                        try {
                                            return dataType
                                                    .getConstructor(Map.class)
                                                    .newInstance((Map<String, Object>) i);
                                        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                            throw new IllegalArgumentException("Failed to map parameter", e);
                                        }
                                    })
                                    .collect(Collectors.toList());
                        });
            }
        }
    }
}
