/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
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
