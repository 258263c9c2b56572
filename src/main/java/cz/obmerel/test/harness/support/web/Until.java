/*
 * Conditions that a wait can target, each carrying a distinct integer priority from 1 to 4,
 * returned by getPriority.
 */
package cz.obmerel.test.harness.support.web;

public enum Until {

    VISIBLE (2),
    PRESENT_IN_DOM (1),
    GONE (3),
    CLICKABLE (4);

    private int priority;

    Until(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
