/*
 * Bean for one test result that callers fill through setters and Jackson turns into JSON through
 * the getters. The custom-field map has no setter and is built up one entry at a time.
 */
package cz.obmerel.test.harness.endpoints.jira;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * A Zephyr Scale test result as posted to Jira; unset fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JiraTestResult {

    private String projectKey;
    private String testCaseKey;
    private String status;
    private String executedBy;
    private String version;
    private String environment;
    private String comment;
    /**
     * Stays null until setFieldInCustomFields is first called, so a result with no custom fields
     * leaves the key out entirely under NON_NULL.
     */
    private Map<String, String> customFields;

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getTestCaseKey() {
        return testCaseKey;
    }

    public void setTestCaseKey(String testCaseKey) {
        this.testCaseKey = testCaseKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the live map itself, or null if no field has been set yet.
     */
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * Adds or replaces one custom field, creating the map on first use; ("team", "A") followed by
     * ("team", "B") leaves team=B.
     */
    public void setFieldInCustomFields(String name, String value) {
        if (customFields == null) {
            customFields = new HashMap<>();
        }
        customFields.put(name, value);
    }
}
