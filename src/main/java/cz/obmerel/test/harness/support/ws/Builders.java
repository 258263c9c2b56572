/*
 * Builds web-service requests as dynamic proxies: newWsBuilder looks up the endpoint through the
 * StoreAccessor and wraps the request object, response type and endpoint in one handler. That
 * handler offers every proxy call to a fixed chain of handlers and returns the first non-empty
 * result. The logging and polling handlers are inherited from BaseRequestBuilder, while sending is
 * defined here. A completed send stores the response in the harness under the response class name,
 * then passes it to the registered response loggers.
 */
package cz.obmerel.test.harness.support.ws;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.BaseWsEndpoint;
import cz.obmerel.test.harness.support.util.BaseRequestBuilder;
import cz.obmerel.test.harness.support.util.RequestPoll;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class Builders {

    private Builders() {}

    public static <RESP, R extends WsRequest<RESP>> R newWsBuilder(final Object request,
                                                                   final Class<RESP> responseType,
                                                                   final Class<? extends BaseWsEndpoint> endpoint,
                                                                   final StoreAccessor harness) {
        // The proxy implements WsRequest and RequestPoll, so every call on it reaches invoke below.
        return (R) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {WsRequest.class, RequestPoll.class},
                new RequestBuilderInvocationHandler<>(request, responseType, harness.getEndpoint(endpoint), harness));
    }

    private static class RequestBuilderInvocationHandler<RESP> extends BaseRequestBuilder<RESP> implements InvocationHandler {

        private final Object request;
        private final Class<RESP> responseType;
        private final BaseWsEndpoint endpoint;

        private RequestBuilderInvocationHandler(Object request, Class<RESP> responseType, BaseWsEndpoint endpoint, StoreAccessor harness) {
            super(harness);
            this.request = request;
            this.responseType = responseType;
            this.endpoint = endpoint;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Handlers are tried in this order, and the stream is lazy, so later handlers are not
            // invoked once one returns a value. A method no handler claims raises
            // IllegalStateException, naming the proxy's first interface, WsRequest.
            return Stream.<Supplier<Optional<?>>>of(
                    () -> handleLog(proxy, method, args),
                    () -> handlePollUntil(proxy, method, args),
                    () -> handlePollDelay(proxy, method, args),
                    () -> handlePollRetries(proxy, method, args),
                    () -> handlePollEvalFunction(proxy, method, args),
                    () -> handleSend(proxy, method)
            )
            .map(Supplier::get)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Could not handle method: " + proxy.getClass().getInterfaces()[0].getSimpleName() + "#" + method.getName()));
        }

        /**
         * Only a method named send is claimed. If doSend returns empty, this returns empty too, so
         * invoke ends in its IllegalStateException.
         */
        private Optional<RESP> handleSend(Object proxy, Method method) {
            return Optional.of(method)
                    .filter(m -> "send".equals(m.getName()))
                    .flatMap(m -> doSend(proxy));
        }

        @Override
        protected Optional<RESP> doSend(Object proxy) {
            // A null response from the endpoint gives an empty Optional, so nothing is stored or
            // logged. Otherwise the response is stored before the loggers see it.
            return Optional.ofNullable(endpoint.invoke(request, responseType)).map(resp -> {
                harness.store(responseType.getName(), resp);
                responseLoggers.forEach(l -> l.accept(resp));
                return resp;
            });
        }
    }

}
