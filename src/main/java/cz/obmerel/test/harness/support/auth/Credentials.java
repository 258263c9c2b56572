package cz.obmerel.test.harness.support.auth;

/**
 * A username and password pair, resolved from config or Vault.
 */
public class Credentials {

  private final String username;
  private final String password;

  /**
   * Both values are kept as given; null is not rejected.
   */
  public Credentials(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
