/*
 * Self-typed Builder extension with a single callback, beforePageLoad, which receives the
 * WebEndpoint.
 */
package cz.obmerel.test.harness.support.web;

import cz.obmerel.test.harness.endpoints.WebEndpoint;

public interface WebFlow <A extends WebFlow<A>> extends Builder {

    void beforePageLoad(WebEndpoint endpoint);

}
