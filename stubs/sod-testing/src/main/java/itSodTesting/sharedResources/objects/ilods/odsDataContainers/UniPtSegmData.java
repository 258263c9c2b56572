/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.odsDataContainers;

/**
 * A party's segment within a segmentation.
 */
public class UniPtSegmData extends OdsData {

    private static final long serialVersionUID = 1L;

    private String segmCode;
    private String segCode;
    private String srcRole;

    public String getSegmCode() {
        return segmCode;
    }

    public void setSegmCode(String segmCode) {
        this.segmCode = segmCode;
    }

    public String getSegCode() {
        return segCode;
    }

    public void setSegCode(String segCode) {
        this.segCode = segCode;
    }

    public String getSrcRole() {
        return srcRole;
    }

    public void setSrcRole(String srcRole) {
        this.srcRole = srcRole;
    }

    public void normalizeData() {
        segmCode = normalizeCode(segmCode);
        segCode = normalizeCode(segCode);
    }
}
