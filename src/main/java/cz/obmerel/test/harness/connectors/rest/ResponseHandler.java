/*
 * Reworks a response given some context and returns the response to use.
 */
package cz.obmerel.test.harness.connectors.rest;

/**
 * Rest response handler
 */
public interface ResponseHandler<I, RESP> {

    RESP handle(I initParam, RESP requestResponse);
}
