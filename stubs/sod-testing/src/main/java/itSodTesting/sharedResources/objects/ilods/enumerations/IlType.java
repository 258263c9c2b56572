/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls.
 */
package itSodTesting.sharedResources.objects.ilods.enumerations;

/**
 * Infolimit types.
 */
public enum IlType {
    PREAPPROVED("PA"),
    INDICATIVE("IND");

    private final String id;

    IlType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
