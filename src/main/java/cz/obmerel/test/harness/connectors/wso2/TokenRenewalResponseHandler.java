/*
 * Handles responses so that a 401 is answered by repeating the same invocation once with a fresh
 * bearer token from the supplier, while any other response passes through unchanged.
 */
package cz.obmerel.test.harness.connectors.wso2;

import cz.obmerel.test.harness.connectors.rest.ResponseHandler;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class TokenRenewalResponseHandler implements ResponseHandler<Pair<Invocation.Builder, Function<Invocation.Builder, Response>>, Response> {

    /**
     * Asked for a token only when a 401 arrives, once per retry.
     */
    private final Supplier<String> tokenSupplier;

    public TokenRenewalResponseHandler(Supplier<String> tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public Response handle(Pair<Invocation.Builder, Function<Invocation.Builder, Response>> invocation, Response response) {
        if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            // Unauthorized, repeat the call with a freshly supplied token in place of the old one
            Invocation.Builder builder = invocation.getLeft()
                    .header("Authorization", null)
                    .header("Authorization", "Bearer " + tokenSupplier.get());
            // The retried response is returned without being checked again, so a second 401
            // reaches the caller instead of looping.
            return invocation.getRight().apply(builder);
        }

        return response;
    }
}
