/*
 * Builds REST request builders as dynamic proxies. Setter calls on the request interface are
 * sorted into headers, path parameters and other parameters. send then makes the HTTP call chosen
 * by the interface's Post or Get annotation, through the RestEndpoint taken from the harness. For
 * POST, the collected parameters are converted by Jackson into the request class or encoded as a
 * form, according to callType. Request and response classes come from the generic arguments of the
 * RestRequest super-interface, and each response is stored in the harness and passed to response
 * loggers.
 */
package cz.obmerel.test.harness.support.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.RestEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.reflect.ReflectionUtils;
import cz.obmerel.test.harness.support.util.BaseRequestBuilder;
import cz.obmerel.test.harness.support.util.RequestPoll;

import jakarta.ws.rs.client.Entity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.exec.util.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

import static java.lang.Thread.currentThread;
import static java.lang.reflect.Proxy.newProxyInstance;
import static java.util.Optional.ofNullable;

public final class Builders {

    /**
     * Used only to convert the parameter map into the request class. Empty beans don't fail, and
     * the modules add constructor parameter binding, Optional and java.time support.
     */
    private static final ObjectMapper JACKSON = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModules(new ParameterNamesModule(), new Jdk8Module(), new JavaTimeModule());

    private Builders() {
        // Utility class
    }

    /**
     * The proxy also implements RequestPoll. Creating a fresh handler on each call keeps every
     * builder's collected values separate.
     */
    public static <RESP, R extends RestRequest<R, ?, RESP>> R newRestBuilder(Class<R> request,
                                                                             Class<? extends RestEndpoint> endpoint,
                                                                             StoreAccessor harness) {
        return (R) newProxyInstance(currentThread().getContextClassLoader(),
                new Class[]{ request, RequestPoll.class },
                new RequestBuilderInvocationHandler<>(harness.getEndpoint(endpoint), harness));

    }

    private static class RequestBuilderInvocationHandler<RESP> extends BaseRequestBuilder<RESP> implements InvocationHandler {

        private final RestEndpoint endpoint;
        /**
         * Keyed by setter method name, so amount(100) stores amount=100. For JSON calls the names
         * should match the request class's properties.
         */
        private final Map<String, Object> params = new HashMap<>();
        private final Map<String, Object> pathParams = new HashMap<>();
        private final Map<String, Object> headers = new HashMap<>();

        private RequestBuilderInvocationHandler(RestEndpoint endpoint, StoreAccessor harness) {
            super(harness);
            this.endpoint = endpoint;
        }

        /**
         * Handlers are tried lazily in order until one returns a value. Header and path-parameter
         * methods are checked before handleParams, which accepts any method with an argument. A
         * method with no arguments that no handler claims throws IllegalStateException.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return Stream.<Supplier<Optional<?>>>of(
                    () -> handleLog(proxy, method, args),
                    () -> handleThen(proxy, method, args),
                    () -> handlePollUntil(proxy, method, args),
                    () -> handlePollDelay(proxy, method, args),
                    () -> handlePollRetries(proxy, method, args),
                    () -> handlePollEvalFunction(proxy, method, args),
                    () -> handleSend(proxy, method),
                    () -> handleHeaders(proxy, method, args),
                    () -> handlePathParams(proxy, method, args),
                    () -> handleParams(proxy, method, args))
                    .map(Supplier::get)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Could not handle method: " +
                            proxy.getClass().getInterfaces()[0].getSimpleName() + "#" + method.getName()));
        }

        private Optional<Object> handleParams(Object proxy, Method method, Object[] args) {
            return Optional.ofNullable(args)
                    .filter(ArrayUtils::isNotEmpty)
                    .map(a -> {
                        this.params.put(method.getName(), a[0]);
                        return proxy;
                    });
        }

        private Optional<Object> handleHeaders(Object proxy, Method method, Object[] args) {
            return Arrays
                    .stream(method.getAnnotationsByType(Header.class))
                    .filter(a -> ArrayUtils.isNotEmpty(args))
                    .findFirst()
                    .map(h -> {
                        this.headers.put(h.value(), args[0]);
                        return h;
                    })
                    .map(h -> proxy);
        }

        /**
         * Follows the same rules as handleHeaders, filling pathParams for substitution in
         * resolvePathParams.
         */
        private Optional<Object> handlePathParams(Object proxy, Method method, Object[] args) {
            return Arrays
                    .stream(method.getAnnotationsByType(PathParam.class))
                    .filter(a -> ArrayUtils.isNotEmpty(args))
                    .findFirst()
                    .map(p -> {
                        this.pathParams.put(p.value(), args[0]);
                        return p;
                    })
                    .map(p -> proxy);
        }

        private Optional<RESP> handleSend(Object proxy, Method method) {
            return Optional
                    .of(method)
                    .filter(m -> "send".equals(m.getName()))
                    .flatMap(m -> doSend(proxy));
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Optional<RESP> doSend(Object proxy) {
            // The proxy's first interface is the request interface that carries Post or Get. Post
            // is tried first, so a type with both is sent as POST, and a type with neither yields
            // empty.
            Class<?> builder = proxy.getClass().getInterfaces()[0];
            Class<RESP> responseClass = getResponseClass(proxy);
            return Stream.<Supplier<Optional<RESP>>>of(
                    () -> ofNullable(builder.getAnnotation(Post.class))
                            .map(p ->
                                    this.endpoint
                                            .post(resolvePathParams(p.value()),
                                                    toEntity(params, getRequestClass(proxy), p.callType()),
                                            responseClass,
                                            resolveHeaders(proxy),
                                            p.rawResponse()
                                            )
                            .getRight()),
                    () -> ofNullable(builder.getAnnotation(Get.class))
                            .map(g ->
                                    this.endpoint
                                            .get(resolvePathParams(g.value()),
                                            params,
                                            responseClass,
                                            resolveHeaders(proxy))
                                            .getRight())
                )
                    .map(Supplier::get)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst()
                    .map(resp -> {
                        // Stored under the fully qualified runtime class name of the response
                        // object.
                        this.harness.store(resp.getClass().getName(), resp);
                        this.responseLoggers.forEach(l -> l.accept(resp));
                        return resp;
                    });
        }

        /**
         * Chains one replace per path parameter: with {id=7}, '/users/{id}/items' becomes
         * '/users/7/items'. Placeholders without a value stay as written, and a null value becomes
         * the text null.
         */
        private String resolvePathParams(String path) {
            return this.pathParams
                    .entrySet()
                    .stream()
                    .<Function<String, String>>map(
                            e -> s ->
                                    s.replace("{" + e.getKey() + "}", String.valueOf(e.getValue())))
                    .reduce(Function.identity(), Function::andThen)
                    .apply(path);
        }

        /**
         * Default headers come from the interface's defaultHeaders default method, if there is
         * one. MapUtils.merge copies them and then adds the builder's headers, so a header set on
         * the builder wins over a default with the same name.
         */
        private Map<String, Object> resolveHeaders(Object proxy) {
            return ReflectionUtils.<Map<String, Object>>invokeDefaultMethodByName("defaultHeaders",
                    proxy,
                    message -> String.format("Error getting default headers. Error message: %s", message))
                    .map(h -> MapUtils.merge(h, headers))
                    .orElse(this.headers);
        }

        private static Class<?> getRequestClass(Object proxy) {
            return getRestRequestTypes(proxy).getLeft();
        }

        private static <R> Class<R> getResponseClass(Object proxy) {
            return (Class<R>) getRestRequestTypes(proxy).getRight();
        }

        /**
         * Takes the first parameterized super-interface found in depth-first order, which must be
         * RestRequest<R, REQ, RESP>: argument 1 is the request class and argument 2 the response
         * class. Both must be concrete classes, because resolveType casts without resolving type
         * variables.
         */
        private static Pair<? extends Class<?>, ? extends Class<?>> getRestRequestTypes(Object proxy) {
            return ReflectionUtils.getInterfaces(proxy.getClass())
                    .stream()
                    .flatMap(i -> Arrays.stream(i.getGenericInterfaces()))
                    .filter(gi -> gi instanceof ParameterizedType)
                    .map(ParameterizedType.class::cast)
                    .findFirst()
                    .map(rr -> {
                        Type[] arguments = rr.getActualTypeArguments();
                        return Pair.of(
                                resolveType(arguments[1], proxy),
                                resolveType(arguments[2], proxy)
                        );
                    })
                    .orElseThrow(() -> new IllegalStateException(proxy.getClass().getInterfaces()[0].getSimpleName() +
                            " builder interfaces must inherit from RestRequest<REQ, RESP>"));
        }

        private static Class<?> resolveType(Type argument, Object proxy) {
            return (Class<?>) argument;
        }

        /**
         * JSON converts the parameter map into a request-class instance and sends it as JSON,
         * while FORM encodes the map as form fields through RestUtils.toMultiMap.
         */
        private static Entity toEntity(Map<String, Object> params, Class<?> requestClass, CallType callType) {
            switch (callType) {
                case JSON: return Entity.json(JACKSON.convertValue(params, requestClass));
                case FORM: return Entity.form(RestUtils.toMultiMap(params));
                default: throw new HarnessException("Call type: " + callType + " is unknown.");
            }
        }
    }


}
