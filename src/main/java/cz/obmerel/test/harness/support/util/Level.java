/*
 * Severity levels given with log messages, declared from DEBUG to ERROR.
 */
package cz.obmerel.test.harness.support.util;

public enum Level {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
