package fish.payara.tools.ai;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The index routing of PayaraAIAgent.query() and the process* answers, against the model and
 * Payara domain stand-ins (stubs/start.sh).
 */
class PayaraAIAgentQueryTest {

    /**
     * Created once for the class in start and reused by queryRoutesToEachResource and
     * responseParsing.
     */
    private static PayaraAIAgent agent;

    @BeforeAll
    static void start() throws Exception {
        agent = new PayaraAIAgent();
    }

    @Test
    void queryRoutesToEachResource() throws Exception {
        // The second argument supplies the pool name, which ends up as the command's operand.
        String asadmin = agent.query("how do I run ping-connection-pool", "OrdersPool");
        assertEquals("asadmin ping-connection-pool OrdersPool", asadmin);
        assertTrue(agent.isAsAdminCommand(asadmin));
        assertEquals("ENDPOINT /monitoring/domain/server/jvm/memory", agent.query("read /monitoring/domain/server/jvm/memory", ""));
        assertEquals("MBEAN java.lang:type=Memory", agent.query("what does java.lang:type=Memory hold", ""));
        assertEquals("DOMAIN_XML", agent.query("which pools does domain.xml configure", ""));
        assertEquals("SERVER_LOG", agent.query("what failed in the log", ""));
        // When no key is recognised, the reply quotes the question back instead of naming a
        // resource.
        assertEquals("Nothing listed matches \"bonjour\".", agent.query("bonjour", ""));
        // The first key in query()'s order wins.
        assertTrue(agent.query("uptime, /domain/server/jvm/memory and the log", "").startsWith("asadmin uptime"));
        // Both an MBean name and domain.xml appear, yet the reply names only the MBean, with no
        // DOMAIN_XML part.
        assertEquals("MBEAN java.lang:type=Memory", agent.query("java.lang:type=Memory or domain.xml", ""));
    }

    @Test
    void asadminQueryAnswersWithoutTheCommandReference(@TempDir Path tmp) throws Exception {
        // A checkout without the Command Reference folder: no docs, yet the question is answered.
        Files.createDirectories(tmp.resolve("payara-docs/.git"));
        // The property is saved here and restored in finally, so later tests in the same JVM see
        // the original temporary directory.
        String saved = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            PayaraAIAgent bare = new PayaraAIAgent();
            assertTrue(bare.isAsAdminCommand(bare.query("how do I run ping-connection-pool", "OrdersPool")));
        } finally {
            System.setProperty("java.io.tmpdir", saved);
        }
    }

    @Test
    void processAnswersKeepTheHistory() throws Exception {
        PayaraAIAgent fresh = new PayaraAIAgent();
        // Each process call adds its question and answer to the history, so the count of earlier
        // messages climbs by two per call: 0, 2, 4, 6, 8. This holds across all five data kinds,
        // showing they share one history.
        String first = fresh.processDomainXmlData("which pools?", "<jdbc-connection-pool name=\"OrdersPool\"/>");
        assertTrue(first.contains("(after 0 earlier messages)") && first.contains("name=\"OrdersPool\""), first);
        assertTrue(fresh.processServerLogData("errors?", "[SEVERE] boom").contains("(after 2 earlier messages)"));
        assertTrue(fresh.processMonitoringData("heap?", "{\"usedheapsize\": 1}").contains("(after 4 earlier messages)"));
        assertTrue(fresh.processJmxMbeansData("heap?", "HeapMemoryUsage").contains("(after 6 earlier messages)"));
        assertTrue(fresh.processAsadmin("apps?", "orders <web>").contains("(after 8 earlier messages)"));
    }

    @Test
    void responseParsing() {
        assertTrue(agent.isAsAdminCommand("asadmin list-applications"));
        // getAsAdminCommand strips the leading asadmin and keeps the options, and getRestEndpoint
        // splits the paths after ENDPOINT on spaces.
        assertEquals("list-applications --long", agent.getAsAdminCommand("asadmin list-applications --long"));
        assertArrayEquals(new String[]{"/a", "/b"}, agent.getRestEndpoint("ENDPOINT /a /b"));
        assertArrayEquals(new String[]{"java.lang:type=Memory"}, agent.getJmxMbean("MBEAN java.lang:type=Memory"));
        assertTrue(agent.isReadonlyCommand("asadmin list-applications"));
        assertTrue(agent.isReadonlyCommand("asadmin ping-connection-pool p"));
        assertFalse(agent.isReadonlyCommand("asadmin deploy x.war"));
        // Without the asadmin prefix a command counts as not read-only, even when the command
        // itself only lists.
        assertFalse(agent.isReadonlyCommand("list-applications"));
        assertTrue(agent.isDomainXml("DOMAIN_XML") && agent.isServerLog("SERVER_LOG"));
        assertFalse(agent.isRestEndpoint("MBEAN x") || agent.isJmxMbean("ENDPOINT x"));
    }
}
