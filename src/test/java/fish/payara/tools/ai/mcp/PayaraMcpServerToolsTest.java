package fish.payara.tools.ai.mcp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The server tools of the MCP server against the Payara domain stand-in (stubs/start.sh).
 */
class PayaraMcpServerToolsTest {

    private static McpClient client;

    @BeforeAll
    static void start() throws Exception {
        client = new McpClient(Map.of("PAYARA_AI_HOME", Path.of("stubs/payara").toAbsolutePath().toString(),
                "PAYARA_AI_ASADMIN_AUTOEXEC", "all"));
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    @Test
    void asadminRunsAndDeploys() throws Exception {
        Path archive = Files.createTempFile("catalog", ".war");
        String name = archive.getFileName().toString().replace(".war", "");
        assertTrue(client.call("run_asadmin", "command", "deploy " + archive).contains("deployed with name " + name));
        assertTrue(client.call("list_deployed_applications").contains(name));
        assertTrue(client.call("run_asadmin_approved", "command", "undeploy " + name).contains("executed successfully"));
        assertEquals("error: empty asadmin command", client.call("run_asadmin", "command", ""));
    }

    @Test
    void monitoringEnablesItselfAndAnswers() throws Exception {
        client.call("run_asadmin", "command", "set-monitoring-level --module=jvm:jdbcConnectionPool --level=OFF:OFF");
        String memory = client.call("fetch_monitoring_endpoint", "endpoint", "/domain/server/jvm/memory");
        assertTrue(memory.startsWith("[monitoring auto-enabled: Command set-monitoring-level executed successfully.]"), memory);
        assertTrue(memory.contains("HTTP 200") && memory.contains("usedheapsize-count"), memory);
        assertTrue(client.call("get_connection_pool_stats", "poolName", "OrdersPool").contains("numconnfree"));
        assertTrue(client.call("list_connection_pools").contains("H2Pool"));
        assertTrue(client.call("list_jms_destinations").contains("jms/OrderQueue"));
    }

    @Test
    void jmxConfigurationAndMicroProfile() throws Exception {
        assertTrue(client.call("query_jmx_mbean", "mbeanName", "java.lang:type=Memory").contains("HeapMemoryUsage"));
        assertTrue(client.call("get_domain_xml").contains("<jdbc-connection-pool name=\"OrdersPool\""));
        assertTrue(client.readResource("payara://domain-xml").contains("jms/OrderQueue"));
        assertTrue(client.call("fetch_microprofile_health", "subPath", "live").contains("\"status\": \"UP\""));
        assertTrue(client.call("fetch_microprofile_metrics", "scope", "base").contains("base_thread_count"));
    }

    @Test
    void serverLogTools() throws Exception {
        assertTrue(client.call("tail_server_log", "lines", 1).endsWith("Health check passed for orders]]"));
        assertTrue(client.call("search_server_log", "pattern", "[ OrdersPool").startsWith("1 matching line(s)"));
        String summary = client.call("summarize_recent_errors");
        assertTrue(summary.contains("java.lang.NullPointerException @ com.example.orders.OrderResource.find (×2)"), summary);
        assertTrue(summary.contains("java.sql.SQLTransientConnectionException"), summary);
        assertTrue(client.readResource("payara://server-log").startsWith("[2026-12-16T09:00:01.120+0000]"));
    }

    @Test
    void serverState() throws Exception {
        assertTrue(client.call("get_server_info").contains("--- uptime ---\nUp "));
        assertTrue(client.call("fetch_jvm_thread_dump").contains("\"Reference Handler\""));
        assertTrue(client.call("list_cluster_instances").contains("instance1"));
        assertTrue(client.call("list_data_grid_members").contains("ACTIVE"));
    }

    @Test
    void diagnosticsBundle() throws Exception {
        Matcher zip = Pattern.compile("collected in (\\S+\\.zip)").matcher(client.call("collect_diagnostics"));
        assertTrue(zip.find());
        assertTrue(client.call("list_diagnostic_artifacts", "zipPath", zip.group(1)).startsWith("4 artifact(s)"));
        assertTrue(client.call("read_diagnostic_artifact", "zipPath", zip.group(1), "artifactPath", "domain.xml")
                .contains("OrdersPool"));
        assertTrue(client.call("read_diagnostic_artifact", "zipPath", zip.group(1), "artifactPath", "heap.hprof")
                .startsWith("error: artifact 'heap.hprof' not found"));
    }
}
