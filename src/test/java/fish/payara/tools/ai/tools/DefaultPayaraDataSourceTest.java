package fish.payara.tools.ai.tools;

import fish.payara.tools.ai.JMXClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules DefaultPayaraDataSource rests on, against the Payara domain stand-in (stubs/start.sh).
 */
class DefaultPayaraDataSourceTest {

    private static final String HOME = Path.of("stubs/payara").toAbsolutePath().toString();

    @TempDir
    Path folder;

    @AfterEach
    void clearSettings() {
        for (String name : new String[]{"home", "asadmin.autoexec", "asadmin.path", "server.log.path"}) {
            System.clearProperty("payara.ai." + name);
        }
    }

    private static DefaultPayaraDataSource dataSource(String autoexec) {
        System.setProperty("payara.ai.home", HOME);
        if (autoexec == null) System.clearProperty("payara.ai.asadmin.autoexec");
        else System.setProperty("payara.ai.asadmin.autoexec", autoexec);
        return new DefaultPayaraDataSource();
    }

    @Test
    void autoexecGate() {
        assertTrue(dataSource("off").executeAsadmin("list-applications")
                .startsWith("asadmin auto-execution is disabled. Suggested command:\n  " + HOME + "/bin/asadmin list-applications"));
        DefaultPayaraDataSource readonly = dataSource(null);
        assertTrue(readonly.executeAsadmin("list-applications").contains("orders  <web>"));
        assertTrue(readonly.executeAsadmin("deploy /tmp/x.war").startsWith("asadmin auto-execution is gated to read-only commands"));
        assertTrue(readonly.executeAsadminApproved("no-such-command").startsWith("CLI001: Invalid Command"));
        assertTrue(dataSource("ALL ").executeAsadmin("undeploy nothing-deployed").contains("is not deployed"));
    }

    @Test
    void readOnlyCommandsByFirstWord() {
        for (String command : new String[]{"list-applications", "get server.*", "ping-connection-pool p",
                "show-component-status", "generate-jvm-report", "VERSION", "  uptime"}) {
            assertTrue(DefaultPayaraDataSource.isReadOnlyAsadminCommand(command), command);
        }
        for (String command : new String[]{"deploy list-x", "monitor --type jvm", "versions", "", "set a=b"}) {
            assertFalse(DefaultPayaraDataSource.isReadOnlyAsadminCommand(command), command);
        }
    }

    @Test
    void asadminProcessFailureChoosesRest() {
        assertTrue(DefaultPayaraDataSource.looksLikeAsadminProcessFailure(
                "error: Cannot run program \"/x/asadmin\": error=2, No such file or directory"));
        assertTrue(DefaultPayaraDataSource.looksLikeAsadminProcessFailure("Error: permission denied"));
        assertFalse(DefaultPayaraDataSource.looksLikeAsadminProcessFailure("CLI001: no such file"));
        assertFalse(DefaultPayaraDataSource.looksLikeAsadminProcessFailure("error: remote failure"));
        assertFalse(DefaultPayaraDataSource.looksLikeAsadminProcessFailure(null));

        System.setProperty("payara.ai.asadmin.path", folder.resolve("asadmin").toString());
        DefaultPayaraDataSource rest = dataSource(null);
        assertTrue(rest.listDeployedApplications().startsWith("Deployed applications ("));
        assertTrue(rest.listClusterInstances().startsWith("HTTP 200\n{\"message\": \"NAME"));
    }

    @Test
    void tailAndSearchTheLogFile() throws Exception {
        Path log = Files.writeString(folder.resolve("server.log"), "line1\nline2 [x\nline3\nline4\n");
        System.setProperty("payara.ai.server.log.path", log.toString());
        DefaultPayaraDataSource dataSource = new DefaultPayaraDataSource();
        assertEquals("line3\nline4", dataSource.tailServerLog(2));
        assertEquals("line1\nline2 [x\nline3\nline4", dataSource.tailServerLog(10));
        assertEquals("2 matching line(s):\nline3\nline4\n", dataSource.searchServerLog("line[34]", 0));
        assertEquals("1 matching line(s):\nline2 [x\n", dataSource.searchServerLog("[x", 5));
        assertEquals("1 matching line(s):\nline1\n", dataSource.searchServerLog("line", 1));
        assertEquals("no matches for: line9", dataSource.searchServerLog("line9", 5));
        assertEquals("error: empty search pattern", dataSource.searchServerLog(" ", 5));
    }

    @Test
    void logThroughAdminRestWhenNoPathIsSet() {
        DefaultPayaraDataSource rest = new DefaultPayaraDataSource();
        assertTrue(rest.tailServerLog(1).endsWith("Health check passed for orders]]\n"));
        assertTrue(rest.searchServerLog("RAR5117", 5).startsWith("1 matching line(s):"));
        assertEquals("error: PAYARA_AI_DOMAIN_XML_PATH is not configured", rest.readDomainXml());
    }

    @Test
    void jmxClientGroupsMBeanNames() {
        assertTrue(JMXClient.getParentNodes().contains("java.lang:type=Memory"));
    }
}
