/*
 * Sends GET, POST, DELETE and PATCH requests to one base endpoint set at construction, each with
 * the given headers and a no-cache header. The first response is passed through every registered
 * handler in the order they were added. Each handler gets the builder and a function that repeats
 * the request, so it may resend and return a new response. The final response yields the status
 * and the body read as the requested type. In these four methods, an InternalServerErrorException
 * becomes an AssertionError with the body text, and a connection failure becomes a
 * RuntimeException.
 */
package cz.obmerel.test.harness.connectors.rest;

import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.support.rest.RestUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.SyncInvoker;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Basic Rest connector
 *
 */
public class SimpleRestConnector extends BaseRestConnector implements RestConnector {

    /**
     * The base target for endpointUrl; each call derives a new WebTarget from it and leaves this
     * one unchanged.
     */
    protected WebTarget target;
    /**
     * The list starts empty, so without handlers the first response is returned as is.
     */
    protected List<ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response>> responseHandlers = new ArrayList<>();

    public SimpleRestConnector(String endpointUrl, String clientName) {
        this(endpointUrl, clientName, HarnessConfigConstants.DEFAULT_REST_READ_TIMEOUT);
    }
    public SimpleRestConnector(String endpointUrl, String clientName, long timeout) {
        try {
            // Any failure while building the client, such as a keystore or certificate error, is
            // rethrown unchecked, so the constructor declares no checked exceptions.
            this.target = createHttpClient(clientName, timeout).target(endpointUrl);
        } catch (Exception e) {
            throw new RuntimeException("REST connector is not configured properly", e);
        }
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> properties, GenericType<T> returnType, Map<String, Object> headers) {
        try {
            // Adds each property as a query parameter, then appends the path; for example,
            // {page=2} with path users gives endpointUrl/users?page=2. Empty properties leave the
            // target unchanged, and the combiner is never called because the stream is sequential.
            WebTarget webTarget = properties.entrySet().stream()
                    .reduce(target,
                            (partial, entry) -> partial.queryParam(entry.getKey(), entry.getValue()),
                            (left, right) -> left
                    )
                    .path(path);

            Invocation.Builder builder = webTarget.request()
                    .headers(RestUtils.toMultiMap(headers))
                    .cacheControl(CacheControl.valueOf("no-cache"));

            // The request is sent once to seed the fold; each handler then receives the latest
            // response and may call SyncInvoker::get on the builder to send it again.
            Response response = responseHandlers.stream()
                    .reduce(builder.get(),
                            (resp, handler) -> handler.handle(Pair.of(builder, SyncInvoker::get), resp),
                            (resp, resp2) -> resp);

            return Pair.of(response.getStatus(), response.readEntity(returnType));
        } catch (InternalServerErrorException e) {
            return throwWithResponseText(e);
        } catch (ProcessingException e) {
            // ProcessingException covers transport failures such as refused connections or
            // timeouts; its message is kept in the new exception.
            throw new RuntimeException("Error during HTTP connection " + e.getMessage(), e);
        }
    }

    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> request, GenericType<T> returnType, Map<String, Object> headers) {
        try {
            Response response = doPost(path, request, headers);

            return Pair.of(response.getStatus(), response.readEntity(returnType));
        } catch (InternalServerErrorException e) {
            return throwWithResponseText(e);
        } catch (ProcessingException e) {
            throw new RuntimeException("Error during HTTP connection " + e.getMessage(), e);
        }
    }

    /**
     * Shared by post and postExtended. No query parameters are added, and the entity is captured
     * so that a handler can resend the same body.
     */
    protected Response doPost(String path, Entity<?> request, Map<String, Object> headers) {
        Invocation.Builder builder = target.path(path).request()
                .headers(RestUtils.toMultiMap(headers))
                .cacheControl(CacheControl.valueOf("no-cache"));

        return responseHandlers.stream()
                .reduce(builder.post(request),
                        (resp, handler) -> handler.handle(Pair.of(builder, b -> b.post(request)), resp),
                        (resp, resp2) -> resp);
    }

    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> properties, GenericType<T> returnType, Map<String, Object> headers) {
        try {
            // Built as in get: the properties become query parameters, then the path is appended.
            WebTarget webTarget = properties.entrySet().stream()
                    .reduce(target,
                            (partial, entry) -> partial.queryParam(entry.getKey(), entry.getValue()),
                            (left, right) -> left
                    )
                    .path(path);

            Invocation.Builder builder = webTarget.request()
                    .headers(RestUtils.toMultiMap(headers))
                    .cacheControl(CacheControl.valueOf("no-cache"));

            Response response = responseHandlers.stream()
                    .reduce(builder.delete(),
                            (resp, handler) -> handler.handle(Pair.of(builder, SyncInvoker::delete), resp),
                            (resp, resp2) -> resp);

            return Pair.of(response.getStatus(), response.readEntity(returnType));
        } catch (InternalServerErrorException e) {
            return throwWithResponseText(e);
        } catch (ProcessingException e) {
            throw new RuntimeException("Error during HTTP connection " + e.getMessage(), e);
        }
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> request, GenericType<T> returnType, Map<String, Object> headers) {
        try {
            Invocation.Builder builder = target.path(path).request()
                    .headers(RestUtils.toMultiMap(headers))
                    .cacheControl(CacheControl.valueOf("no-cache"));

            Response response = responseHandlers.stream()
                    .reduce(builder.method("PATCH", request),
                            (resp, handler) -> handler.handle(Pair.of(builder, b -> b.method("PATCH", request)), resp),
                            (resp, resp2) -> resp);

            return Pair.of(response.getStatus(), response.readEntity(returnType));
        } catch (InternalServerErrorException e) {
            return throwWithResponseText(e);
        } catch (ProcessingException e) {
            throw new RuntimeException("Error during HTTP connection " + e.getMessage(), e);
        }
    }

    @Override
    public RestConnector registerResponseHandler(ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response> responseHandler) {
        // Each call streams the list afresh, so a handler added now applies to every later request
        // but not to one already finished.
        responseHandlers.add(responseHandler);

        return this;
    }

    /**
     * Never returns normally; the type parameter lets callers write "return
     * throwWithResponseText(e)" in a method of any return type.
     */
    protected <T> T throwWithResponseText(InternalServerErrorException e) {
        String responseText = "N/A";
        try {
            // The body is read as text in the platform default charset; if reading fails, the
            // message shows N/A instead.
            responseText = IOUtils.toString((InputStream) e.getResponse().getEntity(), Charset.defaultCharset());
        } catch (IOException ignored) {
        }
        throw new AssertionError(String.format("Request failed. HTTP status: %d, response: %s", e.getResponse().getStatus(), responseText));
    }

}
