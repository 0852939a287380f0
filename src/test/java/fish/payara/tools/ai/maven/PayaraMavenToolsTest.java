/*
 * Calls the Payara Micro, Payara Server and Jakarta upgrade tools on a temporary project. It
 * checks which optional arguments become Maven properties, read from the properties line that the
 * mvn script on the test path prints. The second test checks the errors for a folder without
 * pom.xml, a missing folder and a null root.
 */
package fish.payara.tools.ai.maven;

import fish.payara.tools.ai.upgrade.JakartaUpgradeTools;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The arguments the Maven tools build, as the Maven plugin stand-in (stubs/bin/mvn) reports them.
 */
class PayaraMavenToolsTest {

    /**
     * Picks the first properties line from the tool's output, or returns the whole output when
     * there is none, so a failed assertion shows everything.
     */
    private static String properties(String output) {
        return output.lines().filter(l -> l.startsWith("[stand-in ")).findFirst().orElse(output);
    }

    @Test
    void optionalArgumentsAreLeftOutWhenBlankOrFalse(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve("pom.xml"), "<project><artifactId>demo</artifactId></project>");
        String root = project.toString();
        PayaraMicroMavenTools micro = new PayaraMicroMavenTools();
        // A blank string and false both leave their property out, so no properties are passed.
        assertEquals("[stand-in payara-micro:bundle] properties: none", properties(micro.buildPayaraMicroBundle(root, " ", false)));
        String started = micro.startPayaraMicroDaemon(root, true, true, "/demo");
        // All flags true plus a context root give four properties, in this order.
        assertEquals("[stand-in payara-micro:start] properties: daemon=true, useUberJar=true, deployWar=true, contextRoot=/demo",
                properties(started));
        assertEquals("[stand-in payara-micro:reload] properties: sourcesChanged=a.java,b.java",
                properties(micro.reloadPayaraMicroDeployment(root, false, "a.java,b.java")));
        assertTrue(micro.stopPayaraMicro(root, "", true).contains("properties: useUberJar=true\nStopped Payara Micro process"));
        assertTrue(micro.runPayaraMicroDevMode(root, 1).startsWith("exit=timeout(1s)"));

        PayaraServerMavenTools server = new PayaraServerMavenTools();
        // The empty third argument is left out, while the version and domain name pass through.
        assertEquals("[stand-in payara-server:start] properties: payaraServerVersion=6.2025.1, domainName=d1",
                properties(server.startPayaraServer(root, "6.2025.1", "", "d1", 1)));
        // A null argument is treated like a blank one.
        assertEquals("[stand-in payara-server:stop] properties: none", properties(server.stopPayaraServer(root, null)));
        assertTrue(new JakartaUpgradeTools().runJakartaUpgradeAdvisor(root, null).contains("[advisor 1.0] 0 recommendation(s)"));
    }

    @Test
    void projectsWithoutPomAreRefused(@TempDir Path folder) {
        String root = folder.toString();
        assertEquals("error: not a Maven project (no pom.xml): " + root, new PayaraServerMavenTools().startPayaraServer(root, "", "", "", 1));
        assertEquals("error: not a Maven project (no pom.xml): null", new PayaraMicroMavenTools().runPayaraMicroDevMode(null, 1));
        // JakartaUpgradeTools words its pom.xml error differently, and a path that is not a
        // directory is reported before any pom.xml check.
        assertEquals("error: no pom.xml in " + root, new JakartaUpgradeTools().runJakartaUpgradeAdvisor(root, "1.0"));
        assertEquals("error: not a directory: " + folder.resolve("x"), new JakartaUpgradeTools().runJakartaUpgradeAdvisor(folder.resolve("x").toString(), "1.0"));
    }
}
