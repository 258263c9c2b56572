/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.utils.getUser;

public final class LoggedUser {

    private LoggedUser() {
    }

    /**
     * The login name of the user running the JVM.
     */
    public static String getUserName() {
        return System.getProperty("user.name");
    }
}
