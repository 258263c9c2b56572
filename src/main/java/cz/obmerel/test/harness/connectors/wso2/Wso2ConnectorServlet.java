/*
 * Receives the relayed calls: each POST's path info names the operation, and its JSON body is read
 * as a RemoteRestCallRequest. The call is then repeated on the gateway at endpoints.wso2.url
 * through a SimpleRestConnector. The gateway's status and raw string body are written back as the
 * servlet response. The connector is created in the constructor and closed in destroy, so it lives
 * as long as the servlet instance.
 */
package cz.obmerel.test.harness.connectors.wso2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import cz.obmerel.test.harness.connectors.common.ServletConfigAccessor;
import cz.obmerel.test.harness.connectors.rest.RemoteRestCallRequest;
import cz.obmerel.test.harness.connectors.rest.SimpleRestConnector;
import cz.obmerel.test.harness.context.ConfigAccessor;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;

public class Wso2ConnectorServlet extends HttpServlet {
    /**
     * ParameterNamesModule lets Jackson bind constructor parameters by name. The Jdk8 and JavaTime
     * modules add support for Optional and java.time types.
     */
    private static final ObjectMapper JACKSON = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModules(new ParameterNamesModule(), new Jdk8Module(), new JavaTimeModule());

    private final ConfigAccessor store;
    private final SimpleRestConnector connector;

    public Wso2ConnectorServlet() {
        this.store = new ServletConfigAccessor();
        // Configuration is read when the container instantiates the servlet, so
        // ServletConfigAccessor must be able to supply endpoints.wso2.url by then.
        this.connector = new SimpleRestConnector(this.store.getConfig("endpoints.wso2.url"), Wso2ConnectorServlet.class.getSimpleName());
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        // The segments are checked in order (get, post, delete, patch) by substring, and the first
        // match wins; only that call is run, because each one is wrapped in a deferred Supplier.
        // If path info is null, nothing matches, or the call returns null, the Optional is empty
        // and no status or body is set.
        Optional.ofNullable(req.getPathInfo())
                .flatMap(pi -> Stream.<Supplier<Optional<Supplier<Pair<Integer, String>>>>>of(
                        () -> Optional.of(pi)
                                .filter(i -> i.contains("/call-get"))
                                .map(i -> () -> callGet(req)),
                        () -> Optional.of(pi)
                                .filter(i -> i.contains("/call-post"))
                                .map(i -> () -> callPost(req)),
                        () -> Optional.of(pi)
                                .filter(i -> i.contains("/call-delete"))
                                .map(i -> () -> callDelete(req)),
                        () -> Optional.of(pi)
                                .filter(i -> i.contains("/call-patch"))
                                .map(i -> () -> callPatch(req))
                        )
                        .map(Supplier::get)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                ).map(Supplier::get)
                .ifPresent(r -> mapOntoResponse(r, resp));
    }

    private void mapOntoResponse(Pair<Integer, String> result, HttpServletResponse resp) {
        try {
            // The content type is always JSON, whatever the gateway returned. An IOException while
            // writing is printed and not passed on.
            resp.setContentType("application/json");
            resp.setStatus(result.getLeft());
            resp.getWriter().write(result.getRight());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Pair<Integer, String> callGet(HttpServletRequest req) {
        // Every operation asks for a String body, so the gateway's response is relayed as raw text
        // without parsing.
        return call(req, request -> connector.get(request.getPath(), request.getGetProperties(), new GenericType<>(String.class), request.getHeaders()));
    }

    private Pair<Integer, String> callPost(HttpServletRequest req) {
        // The forwarded payload is sent to the gateway as JSON.
        return call(req, request -> connector.post(request.getPath(), Entity.json(request.getRequest()), new GenericType<>(String.class), request.getHeaders()));
    }

    private Pair<Integer, String> callDelete(HttpServletRequest req) {
        return call(req, request -> connector.delete(request.getPath(), request.getGetProperties(), new GenericType<>(String.class), request.getHeaders()));
    }

    private Pair<Integer, String> callPatch(HttpServletRequest req) {
        return call(req, request -> connector.patch(request.getPath(), Entity.json(request.getRequest()), new GenericType<>(String.class), request.getHeaders()));
    }

    /**
     * Reads the relayed call from the request body and makes it on the gateway; a failure is
     * printed and yields null, so nothing is written back.
     */
    private Pair<Integer, String> call(HttpServletRequest req, Function<RemoteRestCallRequest, Pair<Integer, String>> relay) {
        try {
            return relay.apply(JACKSON.readValue(req.getInputStream(), RemoteRestCallRequest.class));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public void destroy() {
        // Runs when the container takes the servlet out of service, releasing the gateway
        // connector.
        connector.close();
    }
}
