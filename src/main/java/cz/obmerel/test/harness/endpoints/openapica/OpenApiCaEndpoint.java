/*
 * Sets up an OpenAPI base endpoint whose URL comes from the endpoints.openapica.url config key and
 * otherwise behaves exactly as OpenApiBaseEndpoint.
 */
package cz.obmerel.test.harness.endpoints.openapica;

import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.openapi.OpenApiBaseEndpoint;

public class OpenApiCaEndpoint extends OpenApiBaseEndpoint
{
    public OpenApiCaEndpoint(final StoreAccessor store)
    {
        super(store, "endpoints.openapica.url");
    }
}
