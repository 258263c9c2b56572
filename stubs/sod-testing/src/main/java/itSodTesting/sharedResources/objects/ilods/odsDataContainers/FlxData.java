/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.odsDataContainers;

/**
 * An account's monthly turnovers.
 */
public class FlxData extends OdsData {

    private static final long serialVersionUID = 1L;

    private final boolean business;
    private final int[] turnovers = new int[12];
    private String accNum;
    private String instPtCif;

    public FlxData(boolean business) {
        this.business = business;
    }

    public String getAccNum() {
        return accNum;
    }

    public void setAccNum(String accNum) {
        this.accNum = accNum;
    }

    public String getInstPtCif() {
        return instPtCif;
    }

    public void setInstPtCif(String instPtCif) {
        this.instPtCif = instPtCif;
    }

    public void setTurnoverForMonth(int month, int turnover) {
        turnovers[month] = turnover;
    }
}
