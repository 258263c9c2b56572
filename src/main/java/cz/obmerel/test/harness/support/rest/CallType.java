/*
 * Chooses how a POST body is encoded: as a JSON object or as form fields.
 */
package cz.obmerel.test.harness.support.rest;

public enum CallType {
    JSON,
    FORM
}
