/*
 * Holds a shared error message text as a constant; the private constructor blocks creating
 * instances.
 */
package cz.obmerel.test.harness.exception;

public final class ExceptionMessages {

  public static final String NOT_POSSIBLE_TO_USE_SINGLE_GONE_WAIT =
      "It is not possible to use @Wait until GONE without any other @Wait."
          + " It is necessary to use at least one another @Wait to be sure that page is loaded.";

  private ExceptionMessages() {}
}
