/*
 * Tests credential lookup against a stub Vault. A StubServer is started once for the class and
 * serves secrets from a properties file. Each test runs a scenario class through Scenarios.run,
 * with the stub's URL and a chosen Vault password put into the config. With the right password,
 * credentials from both config and Vault resolve; with a wrong one, only the config ones do.
 */
package cz.obmerel.test.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.testkit.engine.EventConditions.event;
import static org.junit.platform.testkit.engine.EventConditions.finishedWithFailure;
import static org.junit.platform.testkit.engine.EventConditions.test;
import static org.junit.platform.testkit.engine.TestExecutionResultConditions.message;

import cz.obmerel.test.harness.annotations.TestCase;
import cz.obmerel.test.harness.annotations.TestScenario;
import cz.obmerel.test.harness.endpoints.nasdb.NasDbEndpoint;
import cz.obmerel.test.harness.endpoints.ods.OdsEndpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;
import cz.obmerel.test.harness.support.auth.Key;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.platform.testkit.engine.EngineExecutionResults;

class AuthSupportTest {

    private static StubServer vault;

    @BeforeAll
    static void startVault() throws Exception {
        // One stub for the whole class, shared by every test and closed in stopVault.
        vault = new StubServer("vault/VaultStub.java", "src/test/resources/vault/secrets.properties");
    }

    @AfterAll
    static void stopVault() {
        vault.close();
    }

    private static EngineExecutionResults run(Class<?> scenario, String password) {
        // Puts vault.test.url and vault.test.password on top of vault.properties, so the
        // scenario's Vault lookups reach this stub with the given password.
        return Scenarios.run(scenario, "vault.properties", Map.of("vault.test.url", vault.url(), "vault.test.password", password));
    }

    @Test
    void keyParametersResolveFromConfigAndVault() {
        run(CredentialsScenario.class, "s3cret").testEvents().assertStatistics(s -> s.succeeded(2));
    }

    @Test
    void wrongVaultPasswordLeavesOnlyConfigCredentials() {
        // The wrong password makes the Vault login fail, so fromConfig still passes and fromVault
        // fails with a message asking for the username setting.
        EngineExecutionResults results = run(CredentialsScenario.class, "wrong");
        results.testEvents().assertStatistics(s -> s.succeeded(1).failed(1));
        results.testEvents().assertThatEvents().haveExactly(1, event(test("fromVault"),
                finishedWithFailure(message(m -> m.contains("Please define 'credentials.vaultapp.username'")))));
    }

    @Test
    void lookupsFallBackAndFailAsDocumented() {
        // All three cases of AuthSupportScenario must pass, and each one holds several assertions.
        run(AuthSupportScenario.class, "s3cret").testEvents().assertStatistics(s -> s.succeeded(3).failed(0));
    }
}

@TestScenario
class CredentialsScenario {
    @TestCase
    void fromConfig(@Key("app") Credentials credentials) {
        assertEquals("config-user", credentials.getUsername());
        assertEquals("config-pass", credentials.getPassword());
    }

    @TestCase
    void fromVault(@Key("vaultapp") Credentials credentials) {
        assertEquals("vault-user", credentials.getUsername());
        assertEquals("vault-pass", credentials.getPassword());
    }
}

@TestScenario
class AuthSupportScenario {
    @TestCase
    void credentialsAndEndpointAccess(ScenarioContext harness) {
        // For an unknown key, hasCredentials answers false while getCredentials throws.
        assertFalse(AuthSupport.hasCredentials("missing", harness));
        assertThrows(IllegalStateException.class, () -> AuthSupport.getCredentials("missing", harness));
        assertTrue(harness.getEndpoint(OdsEndpoint.class).canAccess());
        assertFalse(harness.getEndpoint(NasDbEndpoint.class).canAccess());
    }

    @TestCase
    void accessTokens(ScenarioContext harness) {
        // Tokens come from config for api and from Vault for jiraapi; a key found in neither
        // throws.
        assertEquals("config-token", AuthSupport.getAccessToken("api", harness));
        assertEquals("vault-token", AuthSupport.getAccessToken("jiraapi", harness));
        assertThrows(IllegalStateException.class, () -> AuthSupport.getAccessToken("missing", harness));
    }

    @TestCase
    void clientSecrets(ScenarioContext harness) {
        assertEquals("v2-secret", AuthSupport.getClientSecret("client1", harness, "vault.keys"));
        // with a Vault password set, a secret missing in Vault is an error even if the config has it
        assertThrows(IllegalStateException.class, () -> AuthSupport.getClientSecret("client.local", harness, "vault.keys"));
        // Emptying vault.password makes the lookup use config, so the same key now yields its
        // local secret, while a key found nowhere still throws.
        harness.putConfig("vault.password", "");
        assertEquals("local-secret", AuthSupport.getClientSecret("client.local", harness, "vault.keys"));
        assertThrows(IllegalStateException.class, () -> AuthSupport.getClientSecret("client.missing", harness, "vault.keys"));
    }
}
