/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

public enum IlodsServerAction {
    TEST,
    ODS_SET_SCORE,
    ODS_SET_TURNOVERS,
    ODS_SET_INFOLIMIT,
    ODS_SET_SEGMENT,
    MWF,
    UTILS_SEND_MAIL
}
