/*
 * Declares the REST operations a connector offers, each returning the HTTP status paired with the
 * body read as the requested type. Response handlers can be registered to rework responses.
 * postExtended throws unless an implementation such as ExtendedRestConnector overrides it. Through
 * PerformanceAware, it supplies the key each call is reported under.
 */
package cz.obmerel.test.harness.connectors.rest;

import cz.obmerel.test.harness.performance.PerformanceAware;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

public interface RestConnector extends PerformanceAware {

    <T> Pair<Integer, T> get(String path, Map<String, Object> properties, GenericType<T> returnType, Map<String, Object> headers);

    <T> Pair<Integer, T> post(String path, Entity<?> request, GenericType<T> returnType, Map<String, Object> headers);

    <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, GenericType<T> returnType, Map<String, Object> headers);

    <T> Pair<Integer, T> patch(String path, Entity<?> request, GenericType<T> returnType, Map<String, Object> headers);

    /**
     * A handler receives the request builder with a function that sends the same request again,
     * plus the current response; the connector is returned for chaining.
     */
    RestConnector registerResponseHandler(ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response>  responseHandler);

    default <T> Pair<Integer, ExtendedRestResponse<T>> postExtended(String path, Entity<?> request,
                                                                    Class<T> returnType, Map<String, Object> headers) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    default String getPerformanceReportKey(Object thiz, Method method, Object[] params) {
        // Performance reports are keyed by the first argument, which is the path for every request
        // declared here; other calls, such as registering a handler, are keyed by the method name.
        return params[0] instanceof String ? (String) params[0] : method.getName();
    }
}
