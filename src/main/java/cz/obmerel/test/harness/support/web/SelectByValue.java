/*
 * Supplies a string value through a single getter.
 */
package cz.obmerel.test.harness.support.web;

public interface SelectByValue {
    String getValue();
}
