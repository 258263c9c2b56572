package cz.obmerel.test.harness.endpoints.ods;

import cz.obmerel.test.harness.connectors.database.OracleConnector;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.Endpoint;
import cz.obmerel.test.harness.support.auth.AuthSupport;
import cz.obmerel.test.harness.support.auth.Credentials;

import java.math.BigInteger;
import java.util.Optional;

import org.jooq.Result;

public class OdsEndpoint implements Endpoint {

    private final StoreAccessor store;
    /**
     * Each thread gets its own connector, created lazily by initConnector on first access.
     */
    private final ThreadLocal<OracleConnector> connector = ThreadLocal.withInitial(this::initConnector);

    public OdsEndpoint(StoreAccessor store) {
        this.store = store;
    }

    public Result<org.jooq.Record> executeSql(String sql) {
        return connector.get().executeSql(sql);
    }

    @Override
    public boolean canAccess() {
        return AuthSupport.hasCredentials("ods", store);
    }

    private OracleConnector initConnector() {
        String endpointName = "endpoints.ods.url";

        Credentials credentials = AuthSupport.getCredentials("ods", store);

        return Optional.ofNullable(store.getConfig(endpointName))
                .map(url -> new OracleConnector(url, credentials.getUsername(), credentials.getPassword()))
                .orElseThrow(() -> new IllegalStateException("You need to configure " + endpointName + " to work with ODS"));
    }

    /**
     *  Find the uniPtKey of a person in ODS.
     *
     * @param rc - person's rc number
     * @param ico - person's ico number
     * @return person's uni_pt_key
     * @throws IllegalStateException More or no uniPtKey found
     */
    public long getUniPtKey(String rc, String ico) {
        String sql = "select distinct up.uni_pt_key " +
                "  from ODS_L1_OWNER.inst_pt ip " +
                "  left join ODS_L1_OWNER.uni_pt up " +
                "    on ip.uni_pt_key = up.uni_pt_key " +
                " where up.bus_key = 1 " +
                "   and up.uni_pt_key > 0 " +
                "   and up.del_flag = 0 ";

        // A null or empty rc adds no rc filter at all.
        if(rc != null && !rc.equals(""))
            sql += " and up.rc_num = '" + escapeSql(rc) + "' ";

        // Without an ico the query is limited to pt_tp_key 1; with an ico that restriction is
        // dropped.
        if(ico != null && !ico.equals(""))
            sql += " and up.ico_num = '" + escapeSql(ico) + "' ";
        else
            sql += " and up.pt_tp_key = 1";

        Result<org.jooq.Record> result = executeSql(sql);

        // Exactly one distinct key must match; both zero and several matches raise
        // IllegalStateException.
        if(result.size() > 1)
            throw new IllegalStateException("More than one uniPtKey found! (Input RC: " + rc + " ICO: " + ico + ")");
        if(result.size() < 1)
            throw new IllegalStateException("No uniPtKey found! (Input RC: " + rc + " ICO: " + ico + ")");

        // The driver returns the key as BigInteger; longValue silently truncates values beyond the
        // long range.
        return ((BigInteger)result.getValue(0,0)).longValue();
    }

    /**
     *  Check if SCORE CARD ID is present in ODS.
     *
     * @param scId id of a scorecard
     * @return true if scId found
     */
    public boolean checkScoreCardId(String scId) {
        String sql = "select * from ODS_L1_OWNER.Scg_Tp stp where stp.del_flag=0 and stp.id = '"+ escapeSql(scId) +"'"  ;
        // Several matching rows count as not found, the same as none.
        return executeSql(sql).size() == 1;
    }

    /**
     *  Check if combination of segment and segmentation is present in ODS.
     *
     * @param   segmentCode - code of segment
     * @param   segmentationCode - code of segmentation
     * @return SEGM_KEY of the first match, or null if none found
     */
    public String checkSegmentCodeAndGetId(String segmentCode, String segmentationCode) {
        String sql = "select segm.segm_key from ODS_L1_OWNER.seg seg " +
                "join ODS_L1_OWNER.segm segm on seg.segm_key=segm.segm_key " +
                "where segm.id = '"+ escapeSql(segmentCode) +"' and seg.id = '"+ escapeSql(segmentationCode) +"'";

        // Only the first row is used if several match; the key is returned as text.
        return executeSql(sql).stream().findFirst().map(x -> x.getValue(0).toString()).orElse(null);
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


}
