/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.enumerations;

/**
 * Infolimit subtypes.
 */
public enum IlSubType {
    STANDARD("STD"),
    TOP_UP("TOPUP");

    private final String key;

    IlSubType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
