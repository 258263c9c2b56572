/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

public enum IlodsServerRequestType {
    MWF,
    WF
}
