/*
 * Extends SimpleRestConnector with postExtended, which sends through the same doPost path, so
 * registered response handlers apply. It wraps the body and the headers in an
 * ExtendedRestResponse.
 */
package cz.obmerel.test.harness.connectors.rest;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Rest Connector that returns also the response headers
 */
public class ExtendedRestConnector extends SimpleRestConnector implements RestConnector {

    public ExtendedRestConnector(String endpointUrl, String clientName) {
        super(endpointUrl, clientName);
    }

    public ExtendedRestConnector(String endpointUrl, String clientName, long timeout) {
        super(endpointUrl, clientName, timeout);
    }

    @Override
    public <T> Pair<Integer, ExtendedRestResponse<T>> postExtended(String path, Entity<?> request,
                                                                   Class<T> returnType, Map<String, Object> headers) {

        try {
            Response response = doPost(path, request, headers);
            // The body is read as the plain class returnType, unlike post's GenericType; an
            // InternalServerErrorException becomes an AssertionError carrying the status and the
            // body text.
            return Pair.of(response.getStatus(), new ExtendedRestResponse<>(response.readEntity(returnType), response.getHeaders()));
        } catch (InternalServerErrorException e) {
            return throwWithResponseText(e);
        }
    }
}
