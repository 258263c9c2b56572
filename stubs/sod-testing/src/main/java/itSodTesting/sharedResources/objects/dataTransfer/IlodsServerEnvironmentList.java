/*
 * Stand-in for the outside itSodTesting shared-resources library, which no registry serves:
 * only the members the harness calls, plus the getters the ILODS stand-in reads.
 */
package itSodTesting.sharedResources.objects.dataTransfer;

import java.util.Arrays;

/**
 * The ILODS server of each environment. Its address is the system property
 * ilods.server.<name in lower case> (host:port), else ilods.server, else localhost:4444.
 */
public enum IlodsServerEnvironmentList {
    XNA,
    DEV,
    TST1,
    TST3,
    PPE,
    EDU,
    FVE;

    public static IlodsServerEnvironmentList findEnvironment(String name) {
        return Arrays.stream(values())
                .filter(e -> e.name().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown ILODS environment: " + name));
    }

    private String address() {
        return System.getProperty("ilods.server." + name().toLowerCase(), System.getProperty("ilods.server", "localhost:4444"));
    }

    public String getHost() {
        return address().substring(0, address().lastIndexOf(':'));
    }

    public int getPort() {
        return Integer.parseInt(address().substring(address().lastIndexOf(':') + 1));
    }
}
