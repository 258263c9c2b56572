/*
 * Unchecked exception that carries only a message and no cause.
 */
package cz.obmerel.test.harness.exception;

public class BeforeAllHarnessException extends RuntimeException {

  public BeforeAllHarnessException(String message) {
    super(message);
  }
}
