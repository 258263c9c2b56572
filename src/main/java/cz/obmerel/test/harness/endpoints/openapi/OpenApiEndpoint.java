/*
 * Binds the OpenAPI base endpoint to the endpoints.openapi.url configuration key, so construction
 * fails when that key is unset.
 */
package cz.obmerel.test.harness.endpoints.openapi;

import cz.obmerel.test.harness.context.StoreAccessor;

public class OpenApiEndpoint extends OpenApiBaseEndpoint {

    public OpenApiEndpoint(StoreAccessor store) {
        super(store, "endpoints.openapi.url");
    }
}
