/*
 * Resolves credentials, access tokens and client secrets for a named path from the store's
 * configuration or from Vault. Credentials and tokens are first looked up in config keys built
 * from the path, then through a VaultConnector built from the Vault URL, username and password
 * configs, at the vault.path.base config value plus "/" plus the path. Suppliers keep the Vault
 * lookup lazy, so it runs only when local config yields nothing. Client secrets reverse the
 * preference: Vault when a non-empty Vault password is configured, otherwise local config.
 */
package cz.obmerel.test.harness.support.auth;

import cz.obmerel.test.harness.connectors.VaultConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AuthSupport {

  private static final String USERNAME_CREDENTIALS = "credentials.%s.username";
  private static final String PASSWORD_CREDENTIALS = "credentials.%s.password";
  private static final String TOKEN_CREDENTIALS = "credentials.%s.token";
  private static final String PROPERTIES_FILE_SOURCE = "properties file";
  private static final String VAULT_SOURCE = "Vault";
  private static final Logger logger = LogManager.getLogger(AuthSupport.class);

  private AuthSupport() {}

  /**
   * When neither source yields credentials, throws IllegalStateException naming the expected keys;
   * e.g. path "app" asks for credentials.app.username and credentials.app.password.
   */
  public static Credentials getCredentials(String path, StoreAccessor store) {
    return getCredentialsOptional(path, store)
        .orElseThrow(
            () ->
                new IllegalStateException(
                    String.format(
                        "Credentials not found either through vault nor in properties."
                            + " Please define 'credentials.%1$s.username'"
                            + " and 'credentials.%1$s.password'"
                            + " properties in order to use local configuration.",
                        path))
        );
  }

  /**
   * Runs the full lookup, including any Vault call and logging, and only reports whether something
   * was found.
   */
  public static boolean hasCredentials(String path, StoreAccessor store) {
    return getCredentialsOptional(path, store).isPresent();
  }

  /**
   * findFirst on this sequential stream stops at the first present result, so properties win and
   * Vault is not queried when they are set.
   */
  private static Optional<Credentials> getCredentialsOptional(String path, StoreAccessor store) {
    return Stream.<Supplier<Optional<Credentials>>>of(
            () -> getCredentialsFromProperties(store, path),
            () -> getCredentialsFromVault(store, path)
        )
        .map(Supplier::get)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst();
  }

  private static Optional<Credentials> getCredentialsFromProperties(StoreAccessor store,
      String path) {
    // Both username and password must be configured; if either is null the result is empty and
    // Vault is tried next.
    Optional<Credentials> credentialsFromProperties = Optional.ofNullable(
            getConfigFromProperties(USERNAME_CREDENTIALS, store, path))
        .flatMap(u -> Optional.ofNullable(getConfigFromProperties(PASSWORD_CREDENTIALS, store, path))
            .map(p -> new Credentials(u, p)));

    logUsernameAndSource(PROPERTIES_FILE_SOURCE, credentialsFromProperties);
    return credentialsFromProperties;
  }

  private static String getConfigFromProperties(
      String identifier,
      StoreAccessor store,
      String path
  ) {
    return store.getConfig(String.format(identifier, path));
  }

  private static Optional<Credentials> getCredentialsFromVault(StoreAccessor store, String path) {
    // All three Vault settings must be present or the result is empty; if vault.path.base is
    // unset, map turns the null into empty and no Vault call is made.
    Optional<Credentials> credentialsFromVault = Optional.ofNullable(
            store.getConfig(HarnessConfigConstants.VAULT_URL_CONFIG))
        .flatMap(
            u -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_USERNAME_CONFIG))
                .flatMap(
                    l -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_PASSWORD_CONFIG))
                        .map(p -> new VaultConnector(u, l, p))
                )
        ).flatMap(
            v -> Optional.of("vault.path.base")
                .map(store::getConfig)
                .flatMap(p -> v.getUsernameAndPassword(p + "/" + path))
        );

    logUsernameAndSource(VAULT_SOURCE, credentialsFromVault);
    return credentialsFromVault;
  }

  private static void logUsernameAndSource(
      String usernameSource,
      Optional<Credentials> credentialsSource
  ) {
    // Unwraps the Optional to a possibly-null value; nothing is logged when no credentials were
    // found.
    Credentials credentials = Stream.of(credentialsSource)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElse(null);

    if (credentials != null) {
      // Supplier arguments defer building the text until info level is enabled; only the username
      // is logged, not the password.
      logger.info("Username source: {}.", usernameSource::toString);
      logger.info("Used username: {}.", credentials::getUsername);
    }
  }

  /**
   * Tries config key credentials.<path>.token first, then the Vault token field; the error message
   * fills path into the key pattern, e.g. "app" gives credentials.app.token.
   */
  public static String getAccessToken(String path, StoreAccessor store) {
    return Stream.<Supplier<Optional<String>>>of(
            () -> getAccessTokenFromConfig(String.format(TOKEN_CREDENTIALS, path), store),
            () -> getAccessTokenFromVault(path, store)
        )
        .map(Supplier::get)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException(String.format(
            "Token not found either through vault nor in properties."
                + " Please define '"
                + TOKEN_CREDENTIALS
                + "' properties in order to use local configuration.",
            path)));
  }

  private static Optional<String> getAccessTokenFromConfig(String path, StoreAccessor store) {
    return Optional.ofNullable(store.getConfig(path));
  }

  /**
   * Reads the value named token at vault.path.base/path; missing Vault settings yield empty as in
   * the credentials lookup.
   */
  private static Optional<String> getAccessTokenFromVault(String path, StoreAccessor store) {
    return Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_URL_CONFIG))
        .flatMap(
            u -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_USERNAME_CONFIG))
                .flatMap(
                    l -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_PASSWORD_CONFIG))
                        .map(p -> new VaultConnector(u, l, p))))
        .flatMap(
            v -> Optional.of("vault.path.base")
                .map(store::getConfig)
                .flatMap(p -> v.getValue(p + "/" + path, "token")));
  }

  /**
   * Fetch client-secrets from Vault only if password for it is available. Otherwise read the
   * secrets from local configuration.
   */
  @SuppressWarnings("squid:S1166")
  public static String getClientSecret(String clientKey, StoreAccessor store, String keysPath) {
    // Streaming the one possibly-null password and filtering it means the Vault branch runs only
    // for a non-empty value; otherwise findFirst is empty and orElseGet reads config keyed by
    // clientKey itself. keysPath names a config entry whose value is the Vault path. Once the
    // Vault branch is chosen, a missing URL, username, path or value throws instead of falling
    // back to local config.
    return Stream.of(store.getConfig(HarnessConfigConstants.VAULT_PASSWORD_CONFIG)).filter(pwd -> pwd != null && !pwd.isEmpty())
        .map(
            w -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_URL_CONFIG))
                .flatMap(
                    u -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_USERNAME_CONFIG))
                        .flatMap(
                        l -> Optional.ofNullable(store.getConfig(HarnessConfigConstants.VAULT_PASSWORD_CONFIG))
                            .map(ignored -> new VaultConnector(u, l, w))))
                .flatMap(
                    v -> Optional.of(keysPath)
                        .map(store::getConfig)
                        .flatMap(p -> v.getValue(p, clientKey))
                        .map(String::valueOf))
                .orElseThrow(
                    () -> new IllegalStateException("Client secret '" + clientKey
                        + "' could not be read from Vault"))).findFirst()
        .orElseGet(() -> Optional.ofNullable(store.getConfig(clientKey)).map(String::valueOf)
            .orElseThrow(
                () -> new IllegalStateException("Client secret '" + clientKey
                    + "' could not be read from Vault or local config file")));
  }
}
