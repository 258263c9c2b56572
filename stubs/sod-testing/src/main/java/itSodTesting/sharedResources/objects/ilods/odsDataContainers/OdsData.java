/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.ilods.odsDataContainers;

import java.io.Serializable;

/**
 * What every ODS data container carries: the party key and the server's error code.
 */
public abstract class OdsData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long uniPtKey;
    private String errorCode;

    public long getUniPtKey() {
        return uniPtKey;
    }

    public void setUniPtKey(long uniPtKey) {
        this.uniPtKey = uniPtKey;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    static String normalizeCode(String code) {
        return code == null ? null : code.trim().toUpperCase();
    }
}
