/*
 * Unchecked exception built from a message, a cause, or both, each passed straight to
 * RuntimeException.
 */
package cz.obmerel.test.harness.exception;

public class HarnessException extends RuntimeException {

  public HarnessException(String message) {
    super(message);
  }

  public HarnessException(Throwable cause) {
    super(cause);
  }

  public HarnessException(String message, Throwable cause) {
    super(message, cause);
  }
}
