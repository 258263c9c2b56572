/*
 * Unchecked exception built either from a message alone or from a message plus the throwable that
 * caused it.
 */
package cz.obmerel.test.harness.exception;

public class FailElementDisplayedException extends RuntimeException {

  public FailElementDisplayedException(String message) {
    super(message);
  }

  public FailElementDisplayedException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
