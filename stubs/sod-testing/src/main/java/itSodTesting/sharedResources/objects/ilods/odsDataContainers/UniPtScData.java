/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.odsDataContainers;

import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerEnvironmentList;

/**
 * A party's score.
 */
public class UniPtScData extends OdsData {

    private static final long serialVersionUID = 1L;

    private String scTpCode;
    private double scTot;
    private double scNoBeh;
    private IlodsServerEnvironmentList environment;

    public String getScTpCode() {
        return scTpCode;
    }

    public void setScTpCode(String scTpCode) {
        this.scTpCode = scTpCode;
    }

    public double getScTot() {
        return scTot;
    }

    public void setScTot(double scTot) {
        this.scTot = scTot;
    }

    public double getScNoBeh() {
        return scNoBeh;
    }

    public void setScNoBeh(double scNoBeh) {
        this.scNoBeh = scNoBeh;
    }

    public IlodsServerEnvironmentList getEnvironment() {
        return environment;
    }

    /**
     * Normalizes the score card code and records the environment the score is meant for.
     */
    public void normalizeData(IlodsServerEnvironmentList environment) {
        this.scTpCode = normalizeCode(scTpCode);
        this.environment = environment;
    }
}
