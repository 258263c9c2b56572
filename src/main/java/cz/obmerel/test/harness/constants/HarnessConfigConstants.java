/*
 * Holds the string keys the harness uses to read configuration and system properties, two context
 * identifier keys and a default REST read timeout. The private constructor keeps the class from
 * being instantiated.
 */
package cz.obmerel.test.harness.constants;

public final class HarnessConfigConstants {

    public static final String TEST_UNIQUE_ID = "TEST_UNIQUE_ID";
    public static final String TEST_SHORT_ID = "TEST_SHORT_ID";

    public static final String VAULT_USERNAME_CONFIG = "vault.username";
    public static final String VAULT_PASSWORD_CONFIG = "vault.password";
    public static final String VAULT_URL_CONFIG = "vault.url";
    public static final String VAULT_WSO2_KEYS_PATH = "vault.client.secrets.path";
    public static final String VAULT_CAGW_KEYS_PATH = "vault.cagw.client.secrets.path";

    /**
     * CommonEndpoint first reads this key as a system property and only then from the config
     * store.
     */
    public static final String ENVIRONMENT_TYPE = "environment.type";

    public static final String JENKINS_BUILD_URL = "jenkins.build.url";

    public static final String SELENIUM_DOWNLOAD_DIRECTORY = "selenium.download.directory";

    public static final String SELENIUM_GRID_PLATFORM = "selenium.grid.platform";

    public static final long DEFAULT_REST_READ_TIMEOUT = 10L;

    private HarnessConfigConstants() {
    }
}
