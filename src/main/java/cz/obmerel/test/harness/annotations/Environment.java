/*
 * Deployment environments, each holding an alias string that getJiraAlias returns.
 */
package cz.obmerel.test.harness.annotations;

import java.util.EnumSet;

public enum Environment {
    DEV("DigDev"),
    TST1("TST1"),
    TST3("TST3"),
    PPE("PPE"),
    EDU("EDU"),
    FVE("FVE"),
    LIVE("LIVE");

    private String jiraAlias;

    Environment(String jiraAlias) {
        this.jiraAlias = jiraAlias;
    }

    /**
     * Matches constant names case-insensitively, not aliases: "tst1" gives TST1, while "DigDev" or
     * null gives null.
     */
    public static Environment fromString(String env) {
        return EnumSet.allOf(Environment.class).stream()
            .filter(e -> e.name().equalsIgnoreCase(env))
            .findFirst()
            .orElse(null);
    }

    public String getJiraAlias() {
        return jiraAlias;
    }
}
