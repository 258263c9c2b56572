/*
 * Implements RestConnector without calling the service directly. Each get, post, delete or patch
 * is packed into a RemoteRestCallRequest and POSTed as JSON to the Wso2ConnectorServlet path under
 * the shared grid URL. That servlet replays the call and answers with the status and body. The
 * target is built once in the constructor and reused by every call. Response handlers cannot be
 * registered.
 */
package cz.obmerel.test.harness.connectors.wso2;

import cz.obmerel.test.harness.connectors.rest.BaseRestConnector;
import cz.obmerel.test.harness.connectors.rest.RemoteRestCallRequest;
import cz.obmerel.test.harness.connectors.rest.ResponseHandler;
import cz.obmerel.test.harness.connectors.rest.RestConnector;
import cz.obmerel.test.harness.context.ConfigAccessor;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Forwards REST calls to {@link Wso2ConnectorServlet} reachable under the shared Selenium grid URL.
 */
@Deprecated
public class RemoteWso2Connector extends BaseRestConnector implements RestConnector {

    /**
     * Base target <grid url>/grid/admin/Wso2ConnectorServlet; sendAndReceive appends the operation
     * segment, such as call-get.
     */
    private final WebTarget target;


    public RemoteWso2Connector(ConfigAccessor store) {
        try {
            Client client = createHttpClient(RemoteWso2Connector.class.getSimpleName());
            // A missing selenium.grid.shared.url config value leads to IllegalStateException. The
            // catch below wraps that exception, and any failure from creating the client, in the
            // same message with the cause kept.
            target = Optional.ofNullable(store.getConfig("selenium.grid.shared.url"))
                    .map(url -> client.target(url))
                    .map(target -> target.path("grid/admin"))
                    .map(target -> target.path(Wso2ConnectorServlet.class.getSimpleName()))
                    .orElseThrow(() -> new IllegalStateException("Failed to initialize remote Wso2 connector."));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize remote Wso2 connector.", e);
        }
    }

    @Override
    public <T> Pair<Integer, T> get(String path, Map<String, Object> getProperties, GenericType<T> responseType, Map<String, Object> headers) {
        // GET and DELETE forward their query properties and headers.
        RemoteRestCallRequest get = new RemoteRestCallRequest(path, getProperties, headers);
        return sendAndReceive("call-get", get, responseType);
    }


    @Override
    public <T> Pair<Integer, T> post(String path, Entity<?> request, GenericType<T> responseType, Map<String, Object> headers) {
        // Only the entity's payload is forwarded. The servlet wraps it again with Entity.json, so
        // a media type set on the Entity here does not carry over.
        RemoteRestCallRequest post = new RemoteRestCallRequest(path, request.getEntity(), headers);
        return sendAndReceive("call-post", post, responseType);
    }


    @Override
    public <T> Pair<Integer, T> delete(String path, Map<String, Object> getProperties, GenericType<T> responseType, Map<String, Object> headers) {
        RemoteRestCallRequest delete = new RemoteRestCallRequest(path, getProperties, headers);
        return sendAndReceive("call-delete", delete, responseType);
    }

    @Override
    public <T> Pair<Integer, T> patch(String path, Entity<?> request, GenericType<T> responseType, Map<String, Object> headers) {
        RemoteRestCallRequest patch = new RemoteRestCallRequest(path, request.getEntity(), headers);
        return sendAndReceive("call-patch", patch, responseType);
    }

    @Override
    public RestConnector registerResponseHandler(ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response> responseHandler) {
        // Always throws, so token renewal or other response handling cannot be attached to this
        // connector.
        throw new UnsupportedOperationException("RemoteWso2Connector#registerResponseHandler not implemented");
    }

    private <T> Pair<Integer, T> sendAndReceive(String method, RemoteRestCallRequest request, GenericType<T> responseType) {
        // Every relayed call is an HTTP POST, and the real method travels as the path segment the
        // servlet matches on. The status is passed back unchanged, and the body is read as
        // responseType.
        Response response = this.target
                .path(method)
                .request()
                .post(Entity.json(request));

        return Pair.of(response.getStatus(), response.readEntity(responseType));
    }
}
