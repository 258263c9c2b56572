/*
 * Drives a remote test server through IlodsServerConnector. Each public method builds an
 * ObjectTransferToServer for one action, attaches its payload under a named key and sends it
 * through sendRequest, which stamps the test's unique id. It then reads the reply object back
 * under a key. The environment is resolved once, from config in the constructor, and is used both
 * to build the connector and to normalise score data. The ODS setters look up the party key
 * through the store's OdsEndpoint, and setScore and setSegment first validate the score card or
 * segment. The setters return the server's error code, which is logged as OK when it is "0".
 */
package cz.obmerel.test.harness.endpoints.ilodsserver;

import cz.obmerel.test.harness.connectors.IlodsServerConnector;
import cz.obmerel.test.harness.constants.HarnessConfigConstants;
import cz.obmerel.test.harness.context.StoreAccessor;
import cz.obmerel.test.harness.endpoints.CommonEndpoint;
import cz.obmerel.test.harness.endpoints.ods.OdsEndpoint;
import cz.obmerel.test.harness.exception.HarnessException;
import cz.obmerel.test.harness.support.mwf.TifClient;

import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerAction;
import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerEnvironmentList;
import itSodTesting.sharedResources.objects.dataTransfer.IlodsServerRequestType;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToClient;
import itSodTesting.sharedResources.objects.dataTransfer.ObjectTransferToServer;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlApplTp;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlBusProdClass;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlSubType;
import itSodTesting.sharedResources.objects.ilods.enumerations.IlType;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.FlxData;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtInfolimitData2;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtScData;
import itSodTesting.sharedResources.objects.ilods.odsDataContainers.UniPtSegmData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IlodsServerEndpoint extends CommonEndpoint {

    private static final Logger logger = LogManager.getLogger(IlodsServerEndpoint.class);
    private IlodsServerConnector connector;
    /**
     * Held after construction because setScore passes it to UniPtScData.normalizeData.
     */
    private IlodsServerEnvironmentList environment;
    private StoreAccessor store;

    public IlodsServerEndpoint(StoreAccessor store) {
        super(store);

        this.store = store;

        // Query environment type from our configs
        environment = IlodsServerEnvironmentList.findEnvironment(store.getConfig(HarnessConfigConstants.ENVIRONMENT_TYPE));

        // Prepare connection
        this.connector = new IlodsServerConnector(environment);
    }

    private ObjectTransferToClient sendRequest(ObjectTransferToServer data) {

        // Each instance request carries the store's TEST_UNIQUE_ID global, so server-side records
        // can be matched to the running test.
        data.setSrcSysLogId(this.store.getGlobal(HarnessConfigConstants.TEST_UNIQUE_ID));

        return connector.sendRequest(data);
    }

    /*
        Simple requests
     */

    public String sendTestRequest() {
        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.TEST);
        ObjectTransferToClient response = sendRequest(data);
        // The test action replies with a single String under the "TestString" key.
        return (String) response.getObject("TestString");
    }

    /*
        Actions
     */

    public String setScore(String scoreId, String rcNum, String icoNum) {
        // Both score values default to 999 in this overload.
        return this.setScore(scoreId, 999d, 999d, rcNum, icoNum);
    }

    public String setScore(String scoreId, double scTot, double scNoBeh, String rcNum, String icoNum) {

        OdsEndpoint ods = this.store.getEndpoint(OdsEndpoint.class);
        // Fails before any data is built or sent if the score card is unknown to ODS.
        if (!ods.checkScoreCardId(scoreId)) {
            throw new IllegalStateException("The set score card (" + scoreId + ") doesn't exist!");
        }

        UniPtScData scData = new UniPtScData();
        scData.setScTpCode(scoreId);
        scData.setUniPtKey(ods.getUniPtKey(rcNum, icoNum));
        scData.setScTot(scTot);
        scData.setScNoBeh(scNoBeh);
        // Score data is the only payload here normalised against the configured environment; the
        // other payloads use the no-argument normalizeData.
        scData.normalizeData(environment);

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.ODS_SET_SCORE);
        data.addObject("UNI_PT_SC_DATA", scData);

        ObjectTransferToClient response = sendRequest(data);
        // The reply reuses the request key. A non-"0" error code is logged as ERROR and returned
        // to the caller, not thrown.
        UniPtScData respUniPtScData = (UniPtScData) response.getObject("UNI_PT_SC_DATA");
        String errorCode = respUniPtScData.getErrorCode();
        logger.info("Set score result: " + (errorCode.equals("0") ? "OK" : "ERROR"));

        return errorCode;
    }

    public String setTurnovers(String accNum, String cif, int turnoversValue) {

        // Expands one value into a full year, for example 500 becomes twelve entries of 500, then
        // delegates to the array overload.
        return this.setTurnovers(accNum, cif,
                Collections.nCopies(12, turnoversValue).stream().mapToInt(Integer::intValue).toArray());
    }

    public String setTurnovers(String accNum, String cif, int[] turnoversValues) {

        // Exactly twelve values are required, one per month.
        if (turnoversValues.length != 12) {
            throw new IllegalStateException("Array of turnovers doesn't have required length! "
                    + "Please enter values for all 12 months.");
        }

        FlxData flxData = new FlxData(false);
        flxData.setAccNum(accNum);
        flxData.setInstPtCif(cif);

        // The array index is passed straight through as the month index, 0 to 11.
        for (int i = 0; i < 12; i++) {
            flxData.setTurnoverForMonth(i, turnoversValues[i]);
        }

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.ODS_SET_TURNOVERS);
        data.addObject("FLX_BUS_DATA", flxData);

        ObjectTransferToClient response = sendRequest(data);
        FlxData respFlxData = (FlxData) response.getObject("FLX_BUS_DATA");
        String errorCode = respFlxData.getErrorCode();
        logger.info("Set turnovers result: " + (errorCode.equals("0") ? "OK" : "ERROR"));

        return errorCode;
    }

    public String setInfolimit (IlBusProdClass busProdClass, IlType ilType, IlSubType ilSubType, double ilAmount,
                                IlApplTp applTpCode, String rcNum, String icoNum) {
        // CLIP product classes are rejected before any ODS lookup or request.
        if (busProdClass.isClip()) {
            throw new HarnessException("Set infolimit CLIP is not implemented. Please contact Test Automation team.");
        }

        OdsEndpoint ods = this.store.getEndpoint(OdsEndpoint.class);
        long uniPtKey = ods.getUniPtKey(rcNum, icoNum);

        UniPtInfolimitData2 infolimitData = new UniPtInfolimitData2();
        infolimitData.setBusProdClassCode(busProdClass.getId());
        infolimitData.setInfolimitTpCode(ilType.getId());
        infolimitData.setInfolimitSubTpCode(ilSubType.getKey());
        infolimitData.setInfolimitAmt(ilAmount);
        // The application type is sent as its toString form, while the other enums are sent by id
        // or key.
        infolimitData.setApplTpCode(applTpCode.toString());
        infolimitData.setUniPtKey(uniPtKey);
        infolimitData.normalizeData();

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.ODS_SET_INFOLIMIT);
        data.addObject("UNI_PT_INFOLIMIT_DATA", infolimitData);

        ObjectTransferToClient response = sendRequest(data);
        UniPtInfolimitData2 respUniPtInfolimitData = (UniPtInfolimitData2) response.getObject("UNI_PT_INFOLIMIT_DATA");
        String errorCode = respUniPtInfolimitData.getErrorCode();
        logger.info("Set infolimit result: " + (errorCode.equals("0") ? "OK" : "ERROR"));

        return errorCode;
    }

    public String setSegment(String segmentCode, String segmentationCode, String rcNum, String icoNum) {
        OdsEndpoint ods = this.store.getEndpoint(OdsEndpoint.class);
        // A null result means the segment and segmentation pair was not found. A non-null key is
        // later stored as the segment's source role.
        String segmentKey = ods.checkSegmentCodeAndGetId(segmentCode, segmentationCode);
        if (segmentKey == null) {
            throw new IllegalStateException("The set segment (" + segmentCode
                    + ") with segmentation (" + segmentationCode + ") doesn't exist!");
        }

        UniPtSegmData segmData = new UniPtSegmData();
        segmData.setSegmCode(segmentCode);
        segmData.setSegCode(segmentationCode);
        segmData.setSrcRole(segmentKey);
        segmData.setUniPtKey(ods.getUniPtKey(rcNum, icoNum));
        segmData.normalizeData();

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.ODS_SET_SEGMENT);
        data.addObject("UNI_PT_SEGM_DATA", segmData);

        ObjectTransferToClient response = sendRequest(data);
        UniPtSegmData respUniPtSegmData = (UniPtSegmData) response.getObject("UNI_PT_SEGM_DATA");
        String errorCode = respUniPtSegmData.getErrorCode();
        logger.info("Set segment result: " + (errorCode.equals("0") ? "OK" : "ERROR"));

        return errorCode;
    }

    public Map<String, Object> callMWF(String name, String version, TifClient tifClient, Map<String, Object> properties, Set<String> outputParamNames) {

        // Stays empty only until the try block either fills it or throws.
        String xmlDefinition = "";

        try (
                // Try to get XML with MWF definition from tests resources
                InputStream xmlDefinitionFile = getClass().getClassLoader()
                        .getResourceAsStream("xmlMappings/" + tifClient.getTarget() + "_" + name + "_" + version + ".xml");
                InputStreamReader xmlDefinitionFileReader = new InputStreamReader(xmlDefinitionFile);
                BufferedReader reader = new BufferedReader(xmlDefinitionFileReader)
        ) {

            // Lines are rejoined with the platform line separator, so a trailing newline in the
            // file is not kept.
            xmlDefinition = reader
                    .lines()
                    .collect(Collectors.joining(System.lineSeparator()));

        } catch (NullPointerException e) {
            throw new HarnessException("XML definition for " + name + "_" + version + " is not found");
        } catch (IOException e) {
            throw new HarnessException("XML definition for " + name + "_" + version + " is not readable");
        }

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.MWF);
        data.addObject("PARAMS", properties);
        data.addObject("OUT_PARAMS", outputParamNames);
        data.addObject("TIF_CLIENT", tifClient.toString());
        data.addObject("MWF_NAME", name);
        data.addObject("MWF_VERSION", version);
        data.addObject("MWF_DEFINITION", xmlDefinition);
        // Unlike the ODS setters, these requests set an explicit request type in addition to the
        // action.
        data.setRequestType(IlodsServerRequestType.MWF);

        ObjectTransferToClient response = sendRequest(data);

        // The reply map under "MQ_RESPONSE" is cast without a type check, so its keys and values
        // are whatever the server sent.
        return (Map<String, Object>) response.getObject("MQ_RESPONSE");
    }

    /**
     * Static, so it skips sendRequest: the message carries no test unique id and uses its own
     * connector.
     */
    public static void sendEmail(String subject, String message) {

        ObjectTransferToServer data = new ObjectTransferToServer(IlodsServerAction.UTILS_SEND_MAIL);
        data.addObject("FROM_EMAIL", "server@mailer.example");
        data.addObject("FROM_NAME", "ILODS (TEST)");
        data.addObject("RECIPIENTS", new String[] {"recipient@mailer.example"});
        data.addObject("SUBJECT", subject);
        data.addObject("MESSAGE_BODY", message);
        data.setRequestType(IlodsServerRequestType.WF);

        // Always targets the XNA environment, whatever environment type is configured.
        IlodsServerConnector connector = new IlodsServerConnector(IlodsServerEnvironmentList.XNA);
        connector.sendRequest(data);
    }
}
