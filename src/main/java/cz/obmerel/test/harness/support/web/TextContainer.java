/*
 * Supplies a path string through a single getter.
 */
package cz.obmerel.test.harness.support.web;

public interface TextContainer {
    String getPath();
}
