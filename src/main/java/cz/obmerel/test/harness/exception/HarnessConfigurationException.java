/*
 * Unchecked exception that carries only a message and no cause.
 */
package cz.obmerel.test.harness.exception;

public class HarnessConfigurationException extends RuntimeException {

  public HarnessConfigurationException(String message) {
    super(message);
  }
}
