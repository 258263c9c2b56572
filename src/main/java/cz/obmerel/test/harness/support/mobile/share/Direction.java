/*
 * Scroll directions; doScroll acts on the four named ones and does nothing for DEFAULT.
 */
package cz.obmerel.test.harness.support.mobile.share;

public enum Direction {
    RIGHT, LEFT, UP, DOWN, DEFAULT
}
