/*
 * Contract for REST endpoints. Each call returns a Pair of an Integer and a value of the requested
 * response type. Headers are given per call, and post and patch also take a failOnError flag.
 * Extended posts are optional.
 */
package cz.obmerel.test.harness.endpoints;

import cz.obmerel.test.harness.connectors.rest.ExtendedRestResponse;
import cz.obmerel.test.harness.context.StoreAccessor;

import jakarta.ws.rs.client.Entity;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface RestEndpoint extends Endpoint {

    <T> Pair<Integer, T> get(String path, Map<String, Object> queryParams, Class<T> responseType,
                             Map<String, Object> headers);

    <T> Pair<Integer, T> post(String path, Entity<?> request, Class<T> responseType,
                              Map<String, Object> headers, boolean failOnError);


    /**
     * Unless overridden, throws UnsupportedOperationException naming the implementing class.
     */
    default <T> Pair<Integer, ExtendedRestResponse<T>> postExtended(String path, Entity<?> request, Class<T> responseType,
                                                                    Map<String, Object> headers) {
        throw new UnsupportedOperationException(String.format(
                "Endpoint %s does not support extended request yet. Talk to the Harness support team about it",
                getClass().getSimpleName()));
    }

    <T> Pair<Integer, T> delete(String path, Map<String, Object> queryParams, Class<T> responseType,
                                Map<String, Object> headers);

    <T> Pair<Integer, T> patch(String path, Entity<?> request, Class<T> responseType, Map<String, Object> headers,
                               boolean failOnError);

    /**
     * Exposes the accessor the endpoint works with, for config and stored values.
     */
    StoreAccessor getStore();
}
