/*
 * Holds a typed response body together with its header map. Both are set in the constructor and
 * exposed through getters with no setters.
 */
package cz.obmerel.test.harness.connectors.rest;

import jakarta.ws.rs.core.MultivaluedMap;

/**
 * Extended response that returns also the headers
 */
public class ExtendedRestResponse<T> {

    private T responseBody;
    private MultivaluedMap<String, Object> responseHeaders;

    public ExtendedRestResponse(T responseBody, MultivaluedMap<String, Object> responseHeaders) {
        this.responseBody = responseBody;
        this.responseHeaders = responseHeaders;
    }

    public T getResponseBody() {
        return responseBody;
    }

    public MultivaluedMap<String, Object> getResponseHeaders() {
        return responseHeaders;
    }
}
