package fish.payara.tools.ai.mcp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue search, starter, Maven goals, advisor, source edits and prompts through the MCP server,
 * against the GitHub, starter and Maven plugin stand-ins (stubs/start.sh, stubs/bin first on PATH).
 */
class PayaraMcpServerProjectTest {

    @TempDir
    static Path folder;
    private static Path project;
    private static McpClient client;

    @BeforeAll
    static void start() throws Exception {
        client = new McpClient(Map.of());
        project = folder.resolve("shop");
        assertEquals("ok: extracted 4 file(s) to " + project, client.call("generate_payara_starter_project",
                "targetDirectory", project.toString(), "configJson",
                "{\"groupId\":\"com.example\",\"artifactId\":\"shop\",\"package\":\"com.example.shop\","
                        + "\"payaraVersion\":\"5.2022.5\",\"jakartaEEVersion\":\"8\"}"));
    }

    @AfterAll
    static void stop() {
        client.close();
    }

    @Test
    void issueSearch() throws Exception {
        String found = client.call("search_payara_issues", "query", "exception", "k", 2);
        assertTrue(found.startsWith("2 of 3 matching issue(s) in github.com/payara/Payara:\n\n--- Deployment fails"), found);
        assertEquals("no matching issues found in payara/Payara", client.call("search_payara_issues", "query", "zebra"));
        assertEquals("error: empty search query", client.call("search_payara_issues", "query", ""));
    }

    @Test
    void starter() throws Exception {
        assertEquals("[\"6.2025.1\", \"6.2024.12\", \"6.2024.11\"]", client.call("list_payara_versions", "jakartaEEVersion", "10"));
        assertTrue(Files.readString(project.resolve("pom.xml")).contains("<artifactId>jakarta.jakartaee-api</artifactId>\n            <version>8.0.0</version>"));
        assertEquals("error: targetDirectory is not empty: " + project,
                client.call("generate_payara_starter_project", "targetDirectory", project.toString(), "configJson", "{}"));
        assertEquals("error: HTTP 400 from http://localhost:8092/resources/starter\npayaraVersion is required",
                client.call("generate_payara_starter_project", "targetDirectory", folder.resolve("other").toString(), "configJson", "{}"));
    }

    @Test
    void mavenGoalsAndAdvisor() throws Exception {
        String bundle = client.call("build_payara_micro_bundle", "projectPath", project.toString(), "payaraMicroVersion", "6.2024.4");
        assertTrue(bundle.startsWith("exit=0\n[stand-in payara-micro:bundle] properties: payaraMicroVersion=6.2024.4, autoDeployArtifact=true"), bundle);
        assertTrue(Files.isRegularFile(project.resolve("target/shop-microbundle.jar")));
        String dev = client.call("run_payara_server_dev_mode", "projectPath", project.toString(), "debugPort", "9010", "timeoutSeconds", 2);
        assertTrue(dev.startsWith("exit=timeout(2s)") && dev.contains("properties: debugPort=9010"), dev);
        String advice = client.call("run_jakarta_upgrade_advisor", "projectPath", project.toString(), "version", "2.0");
        assertTrue(advice.contains("[advisor 2.0] 5 recommendation(s)"), advice);
        assertTrue(advice.contains("File: src/main/java/com/example/shop/HelloResource.java\nLine of code: 3: import javax.ws.rs.GET;"));
        assertEquals("error: not a Maven project (no pom.xml): " + folder,
                client.call("stop_payara_micro", "projectPath", folder.toString()));
    }

    @Test
    void sourceEditsCompile() throws Exception {
        String resource = project.resolve("src/main/java/com/example/shop/HelloResource.java").toString();
        assertTrue(client.call("bulk_replace_in_project", "projectPath", project.toString(), "oldText", "javax.ws.rs",
                "newText", "jakarta.ws.rs", "glob", "**/*.java").startsWith("DRY RUN — 5 replacement(s) across 2 file(s)"));
        assertTrue(client.call("search_in_project", "projectPath", project.toString(), "pattern", "javax\\.ws")
                .startsWith("5 hit(s)"));
        assertTrue(client.call("apply_source_edit", "filePath", resource, "oldText", "import javax",
                "newText", "import jakarta").startsWith("error: oldText appears more than once"));
        assertTrue(client.call("apply_source_edit", "filePath", resource, "oldText", "Hello from shop",
                "newText", "Hi from shop").startsWith("ok: "));
        assertEquals("13          return \"Hi from shop\";\n",
                client.call("read_source_file_range", "filePath", resource, "startLine", 13, "endLine", 13));
        assertTrue(client.call("compile_maven_project", "projectPath", project.toString()).startsWith("exit=0\n"));
    }

    @Test
    void prompts() throws Exception {
        JSONArray prompts = client.request("prompts/list", new JSONObject()).getJSONArray("prompts");
        assertEquals(5, prompts.length());
        assertTrue(prompt("diagnose-deployment-failure", new JSONObject()).contains("deploying the application '<appName>'"));
        String diagnostics = prompt("collect-and-analyze-diagnostics", new JSONObject().put("target", "cluster1"));
        assertTrue(diagnostics.contains("domainName='domain1' and target='cluster1'"));
        String upgrade = prompt("upgrade-jakarta-ee", new JSONObject().put("projectPath", "/p"));
        assertTrue(upgrade.contains("projectPath='/p' and version='1.0'"));
    }

    private static String prompt(String name, JSONObject arguments) throws Exception {
        return client.request("prompts/get", new JSONObject().put("name", name).put("arguments", arguments))
                .getJSONArray("messages").getJSONObject(0).getJSONObject("content").getString("text");
    }
}
