/*
 * Publishes the outcome of JUnit tests marked with JiraTestCase to a Jira test-management REST
 * API. logJiraTestResult is the entry point: when publishing is enabled in the CONFIG store, it
 * calls createTestResult for each test case id. That method builds a JiraTestResult from config
 * and global-store values, posts it either under a test cycle or on its own, and then attaches any
 * PNG screenshots listed in the UPLOADS store to the returned result id. Every request takes its
 * base URL and a Basic authorization token from the CONFIG store. A missing URL or token throws
 * IllegalStateException, while most failures of the requests themselves are logged and turned into
 * false or null.
 */
package cz.obmerel.test.harness.endpoints.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import cz.obmerel.test.harness.annotations.Environment;
import cz.obmerel.test.harness.annotations.JiraTestCase;
import cz.obmerel.test.harness.connectors.VaultConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.support.rest.RawRestRequest;

import itSodTesting.sharedResources.utils.getUser.LoggedUser;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class JiraTestResultPublisher {

    private static final Logger LOG = LogManager.getLogger(JiraTestResultPublisher.class);

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private JiraTestResultPublisher() {
    }

    /**
     * Returns true only when GET testcase/{id} answers 200; any other status, or a
     * WebApplicationException from the request, yields false with a warning. The URL and token are
     * resolved before the try block, so missing configuration still throws.
     */
    public static boolean doesTestCaseExist(String testCase, ExtensionContext extensionContext) {
        boolean isSuccessful = false;
        ExtensionContext.Store configStore = extensionContext.getStore(ExtensionContext.Namespace.create("CONFIG"));
        JiraEndpoint endpoint = getJiraZephyrScaleEndpoint(configStore);
        String authorizationToken = getAuthorizationToken(configStore);
        try {
            String path = "testcase/" + testCase;
            Integer status = RawRestRequest.jsonBuilder(endpoint)
                    .withPath(path)
                    .withHeader("Authorization", "Basic " + authorizationToken)
                    .get()
                    .getStatus();
            if (status == 200) {
                isSuccessful = true;
                LOG.debug(String.format("Jira TestCase with id %s exists", testCase));
            } else {
                LOG.warn(String.format("Jira TestCase with id %s does not exist", testCase));
            }
        } catch (WebApplicationException e) {
            LOG.warn(String.format("Error while looking up TestCase id %s in Jira: ", testCase), e);
        }

        return isSuccessful;
    }

    private static JiraEndpoint getJiraZephyrScaleEndpoint(ExtensionContext.Store configStore) {
        // Test cases, test runs, test results and attachments all go through this base URL.
        return getJiraEndpoint("reports.tmfj.url", configStore);
    }

    private static JiraEndpoint getJiraCoreEndpoint(ExtensionContext.Store configStore) {
        // Only the user-key lookup uses this core URL.
        return getJiraEndpoint("endpoints.jira.core", configStore);
    }

    private static JiraEndpoint getJiraEndpoint(String configKey, ExtensionContext.Store configStore) {
        // Null and empty both count as unconfigured, and a new endpoint with its own connector is
        // built on every call.
        String url = configStore.get(configKey, String.class);
        if (StringUtils.isEmpty(url)) {
            throw new IllegalStateException("You need to configure " + configKey + " to work with JIRA");
        }
        return new JiraEndpoint(url);
    }

    /**
     * Returns the created result id, or null when publishing was skipped or the post failed.
     */
    public static String createTestResult(String testCase, ExtensionContext extensionContext,
            Optional<Throwable> executionException) {
        // Any present throwable, whatever its type, marks the result Fail; an empty Optional gives
        // Pass.
        String status = executionException.map(e -> "Fail").orElse("Pass");

        ExtensionContext.Store configStore = extensionContext.getStore(ExtensionContext.Namespace.create("CONFIG"));
        JiraEndpoint endpoint = getJiraZephyrScaleEndpoint(configStore);
        String authorizationToken = getAuthorizationToken(configStore);

        JiraTestResult pojoTestResult = createPojo(testCase, extensionContext, status, configStore, executionException);

        String cycleKey = (String) configStore.get("reports.tmfj.test.cycle");
        // Boolean.parseBoolean gives false for a missing value, so only the text "true", in any
        // letter case, restricts publishing to the cycle.
        boolean publishToTestCycleOnly = Boolean.parseBoolean(
                configStore.get("reports.tmfj.publishtocycleonly", String.class));

        String testResultId;

        // Three cases, e.g. cycle C1 configured and case ABC-12 not in it: with publishtocycleonly
        // true nothing is posted and null is returned; with it false the result is posted without
        // a cycle.
        if (belongsToCycle(extensionContext, testCase, cycleKey)) {
            LOG.debug("Publishing test results for test case {} in test cycle {}.", testCase, cycleKey);
            testResultId = postTestResult(authorizationToken, pojoTestResult, endpoint, cycleKey);
        } else if (publishToTestCycleOnly) {
            LOG.debug("Skipping test results publishing for test case {} since reports.tmfj.publishtocycleonly is set to true.", testCase);
            testResultId = null;
        } else {
            LOG.debug("Publishing test results for test case {}.", testCase, cycleKey);
            testResultId = postTestResult(authorizationToken, pojoTestResult, endpoint, null);
        }

        // Attachments are sent only when a non-empty result id came back; the stored value must be
        // a Set of file path strings.
        Optional.ofNullable(extensionContext.getStore(ExtensionContext.Namespace.create("UPLOADS")).get("jira.uploads"))
                .filter(s -> testResultId != null && !testResultId.isEmpty())
                .map(s -> (Set<String>) s)
                .ifPresent(s -> postSnapshots(s, authorizationToken, endpoint, testResultId));

        return testResultId;
    }

    /**
     * Fetches testrun/{cycle} and reports whether its items array holds an object whose
     * testCaseKey matches the case key ignoring case, so abc-12 matches ABC-12. A null cycle skips
     * the request.
     */
    private static boolean belongsToCycle(ExtensionContext extensionContext, String testCase, String testCycle) {
        if (testCycle == null) {
            return false;
        }

        ExtensionContext.Store configStore = extensionContext.getStore(ExtensionContext.Namespace.create("CONFIG"));
        JiraEndpoint endpoint = getJiraZephyrScaleEndpoint(configStore);
        String authorizationToken = getAuthorizationToken(configStore);
        try {
            final String path = "testrun/" + testCycle;
            RawRestRequest.Response response = RawRestRequest.jsonBuilder(endpoint)
                    .withPath(path)
                    .withHeader("Authorization", "Basic " + authorizationToken)
                    .get();
            JsonNode items = response.extract("items");
            if (!items.getNodeType().equals(JsonNodeType.ARRAY)) {
                return false;
            }
            for (JsonNode node : items) {
                if (node.getNodeType().equals(JsonNodeType.OBJECT) &&
                        testCase.equalsIgnoreCase(node.get("testCaseKey").asText())) {
                    return true;
                }
            }
        } catch (WebApplicationException | NullPointerException | IllegalArgumentException e) {
            LOG.warn(String.format("Error while looking up TestRun %s in Jira: ", testCycle), e);
        }

        return false;
    }

    /**
     * Prefers the vault token found under the path jira; only when that lookup yields null is
     * reports.tmfj.token used, and with neither it throws. The value is sent as-is after the Basic
     * prefix.
     */
    private static String getAuthorizationToken(ExtensionContext.Store configStore) {
        return Optional.ofNullable(getAccessToken("jira", configStore))
                .orElseGet(() -> Optional.ofNullable(
                        configStore.get("reports.tmfj.token", String.class))
                        .orElseThrow(() -> new IllegalStateException(
                                "Jira token not found either through vault nor in properties. Please define 'reports.tmfj.token' properties in order to use " +
                                        "local configuration.")));
    }

    private static String getExecutedByUserKey(ExtensionContext extensionContext) {
        // The logged-in name is kept only when it is exactly nine digits, e.g. 123456789; any
        // other name becomes jenkins.user. Optional.of throws NullPointerException on a null name,
        // outside the try below.
        String user = Optional.of(LoggedUser.getUserName()).filter(username -> username.matches("\\d{9}")).orElse("jenkins.user");

        ExtensionContext.Store configStore = extensionContext.getStore(ExtensionContext.Namespace.create("CONFIG"));
        JiraEndpoint endpoint = getJiraCoreEndpoint(configStore);
        String authorizationToken = getAuthorizationToken(configStore);

        try {
            final String path = "user";
            RawRestRequest.Response response = RawRestRequest.jsonBuilder(endpoint)
                    .withPath(path)
                    .withHeader("Authorization", "Basic " + authorizationToken)
                    .withParam("username", user)
                    .get();
            // Calls GET user?username=... on the core URL and returns the key field; on failure
            // the plain username is returned instead.
            return response.extract("key").asText();
        } catch (WebApplicationException | NullPointerException | IllegalArgumentException e) {
            LOG.error(String.format("Error while getting userkey for username %s in Jira: ", user), e);
            return user;
        }
    }

    /**
     * Project key is the text before the first hyphen, so ABC-12 gives ABC and a key with no
     * hyphen is used whole.
     */
    private static JiraTestResult createPojo(String testCase, ExtensionContext extensionContext, String status,
            ExtensionContext.Store configStore, Optional<Throwable> executionException) {
        JiraTestResult pojoTestResult = new JiraTestResult();
        pojoTestResult.setProjectKey(testCase.split("-")[0]);
        pojoTestResult.setTestCaseKey(testCase);
        pojoTestResult.setStatus(status);
        // Each result costs one extra request to look up the executing user's key.
        pojoTestResult.setExecutedBy(getExecutedByUserKey(extensionContext));
        pojoTestResult.setVersion(
                configStore.getOrDefault("reports.tmfj.release.version", String.class, null));

        // The environment is set only when ENVIRONMENT_TYPE is configured, mapped through the
        // Environment enum to its Jira alias.
        Optional.ofNullable(configStore.get(HarnessConfigConstants.ENVIRONMENT_TYPE)).map(String::valueOf)
                .map(Environment::fromString).map(Environment::getJiraAlias).ifPresent(pojoTestResult::setEnvironment);

        Object commentObject = extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("reports.tmfj.execution.comment");
        if (commentObject != null) {
            // Newlines become HTML breaks, so "a\nb" gives "Data from Test Execution:<br>a<br>b".
            pojoTestResult.setComment(
                    String.format("Data from Test Execution:<br>%s", commentObject.toString().replaceAll("\n", "<br>")));
        }

        Object commentObjectUfoSessionId = extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("reports.tmfj.execution.commentufosessionid");

        // Throwable.getMessage returning null makes this Optional empty, so a failure without a
        // message adds no error section. Otherwise the error section follows any execution
        // comment, and the session id appears only inside it.
        executionException.map(Throwable::getMessage)
                .ifPresent(errorComment -> {
                    StringBuilder comment = new StringBuilder();
                    if (pojoTestResult.getComment() != null) {
                        comment.append(pojoTestResult.getComment());
                        comment.append("<br>");
                    }
                    comment.append("Error Details:<br>");
                    if (commentObjectUfoSessionId != null) {
                        comment.append(String.format("UFO Session ID: %s<br>", commentObjectUfoSessionId));
                    }
                    comment.append(errorComment);
                    pojoTestResult.setComment(comment.toString());
                });

        // The build URL goes into the custom field Jenkins Execution only when it is configured.
        Optional.ofNullable(configStore.get(HarnessConfigConstants.JENKINS_BUILD_URL))
                .map(String::valueOf)
                .ifPresent(value -> pojoTestResult.setFieldInCustomFields("Jenkins Execution", value));

        return pojoTestResult;
    }

    /**
     * A VaultConnector is built only when URL, username and password are all present; the token is
     * then read from {vault.path.base.common}/{path}. Any missing piece, including the base path,
     * or an empty vault answer gives null, which sends the caller to the property fallback.
     */
    private static String getAccessToken(String path, ExtensionContext.Store store) {
        return Optional.ofNullable(store.get(HarnessConfigConstants.VAULT_URL_CONFIG)).map(String::valueOf)
                .flatMap(u -> Optional.ofNullable(store.get(HarnessConfigConstants.VAULT_USERNAME_CONFIG)).map(String::valueOf)
                        .flatMap(l -> Optional.ofNullable(store.get(HarnessConfigConstants.VAULT_PASSWORD_CONFIG)).map(String::valueOf)
                                .map(p -> new VaultConnector(u, l, p))))
                .flatMap(v -> Optional.of("vault.path.base.common").map(store::get)
                        .flatMap(p -> v.getValue(p + "/" + path, "token"))
                        .map(String::valueOf))
                .orElse(null);
    }

    /**
     * Sends the listed files as parts named file in one multipart POST to
     * testresult/{id}/attachments.
     */
    private static void postSnapshots(Set<String> files, String authorizationToken, JiraEndpoint je, String testResultId) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data");
        headers.put("Authorization", "Basic " + authorizationToken);
        // This header lets the multipart upload pass Jira's XSRF check.
        headers.put("X-Atlassian-Token", "no-check");
        if (!files.isEmpty()) {
            MultiPart multiPart = new FormDataMultiPart();
            // removeIf changes the caller's set, which is the object held in the UPLOADS store, so
            // null and non-PNG entries are gone from it afterwards.
            files.removeIf(f -> f == null || !f.endsWith(".png"));
            files.forEach(f -> {
                FileDataBodyPart screenshot = new FileDataBodyPart("file", new File(f));
                multiPart.bodyPart(screenshot).setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
            });

            try {
                // Only WebApplicationException is caught here; the response body is read as a
                // String and discarded.
                je.post("testresult/" + testResultId + "/attachments",
                        Entity.entity(multiPart, multiPart.getMediaType()), String.class, headers, false);
            } catch (WebApplicationException e) {
                LOG.warn("Snapshot to JIRA could not be uploaded: ", e);
            }
        }
    }

    /**
     * Posts the result and returns its id only on status 201; other statuses log each entry of
     * errorMessages, and exceptions are logged, both returning null.
     */
    private static String postTestResult(String authorizationToken, JiraTestResult tr, JiraEndpoint je, String cycleKey) {
        String testResultId = null;
        try {
            String path = "testresult";
            if (cycleKey != null) {
                // With cycle ABC-C1 and case ABC-12 the path becomes
                // testrun/ABC-C1/testcase/ABC-12/testresult; without a cycle it stays testresult.
                path = String.format("testrun/%s/testcase/%s/", cycleKey, tr.getTestCaseKey()) + path;
            }

            RawRestRequest.Response response = RawRestRequest.jsonBuilder(je)
                    .withPath(path)
                    .withHeader("Authorization", "Basic " + authorizationToken)
                    .withPojoPayload(tr)
                    .post();

            if (response.getStatus() == 201) {
                testResultId = response.extract("id").asText();
                LOG.info("Jira TestResult created id: {}", testResultId);
            } else {
                // A non-201 response without errorMessages raises NullPointerException, which the
                // catch below logs.
                JsonNode errorMessages = response.extract("errorMessages");
                errorMessages.forEach(message -> LOG.warn("Jira TestResult could not be created: {}", message.asText()));
            }
        } catch (WebApplicationException | NullPointerException | IllegalArgumentException e) {
            LOG.warn("Jira TestResult could not be created: ", e);
        }
        return testResultId;
    }

    /**
     * Does nothing unless reports.tmfj.publish is "true". With a throwable, every JiraTestCase id
     * on any public method of the test class, inherited ones included, is published as Fail with
     * that throwable. Without one, only the current test method's ids are published, using the
     * context's execution exception, and getRequiredTestMethod throws if the context has no
     * method.
     */
    public static void logJiraTestResult(ExtensionContext extensionContext, Throwable throwable) {
        if (Boolean.parseBoolean(extensionContext.getStore(
                ExtensionContext.Namespace.create("CONFIG")).get(
                        "reports.tmfj.publish", String.class))) {
            if (throwable != null) {
                Arrays.stream(extensionContext.getRequiredTestClass().getMethods())
                        .flatMap(method -> Arrays.stream(method.getDeclaredAnnotationsByType(JiraTestCase.class)))
                        .map(JiraTestCase::id)
                        .forEach(testCaseId -> createTestResult(testCaseId, extensionContext, Optional.ofNullable(throwable)));

            } else {
                Arrays.stream(extensionContext.getRequiredTestMethod().getAnnotationsByType(JiraTestCase.class))
                        .map(JiraTestCase::id)
                        .forEach(testCaseId ->
                                createTestResult(testCaseId, extensionContext, extensionContext.getExecutionException()));
            }

        }
    }

    /**
     * Passing null selects the per-method branch above.
     */
    public static void logJiraTestResult(ExtensionContext extensionContext) {
        logJiraTestResult(extensionContext, null);
    }

}
