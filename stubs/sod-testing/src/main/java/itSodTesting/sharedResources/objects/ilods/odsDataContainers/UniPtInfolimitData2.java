/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.odsDataContainers;

/**
 * A party's infolimit.
 */
public class UniPtInfolimitData2 extends OdsData {

    private static final long serialVersionUID = 1L;

    private String busProdClassCode;
    private String infolimitTpCode;
    private String infolimitSubTpCode;
    private double infolimitAmt;
    private String applTpCode;

    public String getBusProdClassCode() {
        return busProdClassCode;
    }

    public void setBusProdClassCode(String busProdClassCode) {
        this.busProdClassCode = busProdClassCode;
    }

    public String getInfolimitTpCode() {
        return infolimitTpCode;
    }

    public void setInfolimitTpCode(String infolimitTpCode) {
        this.infolimitTpCode = infolimitTpCode;
    }

    public String getInfolimitSubTpCode() {
        return infolimitSubTpCode;
    }

    public void setInfolimitSubTpCode(String infolimitSubTpCode) {
        this.infolimitSubTpCode = infolimitSubTpCode;
    }

    public double getInfolimitAmt() {
        return infolimitAmt;
    }

    public void setInfolimitAmt(double infolimitAmt) {
        this.infolimitAmt = infolimitAmt;
    }

    public String getApplTpCode() {
        return applTpCode;
    }

    public void setApplTpCode(String applTpCode) {
        this.applTpCode = applTpCode;
    }

    public void normalizeData() {
        busProdClassCode = normalizeCode(busProdClassCode);
        infolimitTpCode = normalizeCode(infolimitTpCode);
        infolimitSubTpCode = normalizeCode(infolimitSubTpCode);
        applTpCode = normalizeCode(applTpCode);
    }
}
