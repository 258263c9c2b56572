/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.enumerations;

/**
 * Business product classes of an infolimit.
 */
public enum IlBusProdClass {
    LOAN("LOAN", false),
    CARD("CARD", false),
    CLIP("CLIP", true);

    private final String id;
    private final boolean clip;

    IlBusProdClass(String id, boolean clip) {
        this.id = id;
        this.clip = clip;
    }

    public String getId() {
        return id;
    }

    public boolean isClip() {
        return clip;
    }
}
