package fish.payara.tools.ai.mcp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Asadmin docs and docs search of the MCP server over a copy of the docs stand-in's pages.
 */
class PayaraMcpServerDocsTest {

    @Test
    void asadminDocsAndDocsSearch(@TempDir Path tmp) throws Exception {
        Path pages = Path.of("stubs/docs/Payara-Documentation");
        try (var files = Files.walk(pages)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path copy = tmp.resolve("payara-docs").resolve(pages.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
        try (McpClient client = new McpClient(Map.of(), tmp.toString())) {
            String doc = client.call("fetch_asadmin_doc", "commandNames", java.util.List.of("ping-connection-pool", "frobnicate"));
            assertTrue(doc.startsWith("=== ping-connection-pool ===\n[[ping-connection-pool]]"), doc);
            assertTrue(doc.endsWith("warning: no asadmin doc found for 'frobnicate'\n"), doc);
            assertTrue(client.readResource("payara://asadmin-index").contains("ping-connection-pool - "));
            String found = client.call("search_payara_docs", "query", "change the monitoring level of the jvm module", "k", 1);
            assertTrue(found.startsWith("--- match 1 (score=") && found.contains("source=set-monitoring-level.adoc"), found);
        }
    }

    @Test
    void withoutDocsSearchSaysWhatIsMissing(@TempDir Path tmp) throws Exception {
        try (McpClient client = new McpClient(Map.of(), tmp.toString())) {
            assertEquals("Payara docs index unavailable: no docs roots available",
                    client.call("search_payara_docs", "query", "deploy"));
            assertEquals("warning: no asadmin doc found for 'deploy'\n", client.call("fetch_asadmin_doc", "commandNames", java.util.List.of("deploy")));
        }
    }
}
