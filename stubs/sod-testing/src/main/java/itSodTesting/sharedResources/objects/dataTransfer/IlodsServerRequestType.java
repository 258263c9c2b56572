/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

public enum IlodsServerRequestType {
    MWF,
    WF
}
