/*
 * Starts a Model Context Protocol server over standard input and output. The server exposes Payara
 * administration, diagnostics, Maven lifecycle, starter-project, upgrade and source-editing
 * operations as tools, along with three read-only resources and five canned prompts. main builds
 * each helper object once, then registers every tool name with a JSON input schema and a lambda.
 * Each lambda coerces the raw argument map through asString, asInt and asStringList and then
 * delegates to one helper; a single PayaraDataSource instance is shared by the server tools, the
 * diagnostics tools and two of the resources. The tool and resource factory methods wrap those
 * lambdas into SDK specifications and turn thrown exceptions into error text, so a failing call
 * still returns a normal result object. After build, the main thread parks indefinitely while the
 * transport serves requests, and a shutdown hook closes the server.
 */
package fish.payara.tools.ai.mcp;

import fish.payara.tools.ai.diagnostics.DiagnosticsTools;
import fish.payara.tools.ai.maven.PayaraMicroMavenTools;
import fish.payara.tools.ai.maven.PayaraServerMavenTools;
import fish.payara.tools.ai.rag.PayaraDocsIndex;
import fish.payara.tools.ai.source.ProjectSourceTools;
import fish.payara.tools.ai.starter.PayaraStarterTools;
import fish.payara.tools.ai.tools.DefaultPayaraDataSource;
import fish.payara.tools.ai.tools.PayaraDataSource;
import fish.payara.tools.ai.tools.PayaraServerTools;
import fish.payara.tools.ai.upgrade.JakartaUpgradeTools;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/**
 * MCP server entrypoint. Communicates over STDIO and exposes the Payara
 * tools, resources and prompts to MCP-compatible clients.
 */
public final class PayaraMcpServer {

    /**
     * One mapper instance is used in two places: the stdio transport uses it to read and write
     * protocol messages, and tool() passes it to the tool builder to turn each schema string into
     * the SDK's schema object. It is built from a default Jackson JsonMapper with no custom
     * modules or settings.
     */
    private static final McpJsonMapper MCP_MAPPER =
            new JacksonMcpJsonMapper(JsonMapper.builder().build());

    /**
     * The constructor is private and nothing in the class calls it, so the class only serves as a
     * holder for the static entry point and helpers.
     */
    private PayaraMcpServer() {}

    /**
     * mainArgs is never read. The only configuration read directly here comes from the
     * temp-directory system property in buildDocsIndex, and from the environment variable and
     * system properties in discoverAsadminDocs. Any exception thrown while building the helpers or
     * the server escapes main and ends startup, with one exception: failures inside buildDocsIndex
     * are caught there and reduced to a warning.
     */
    public static void main(String[] mainArgs) throws Exception {
        // The same data source object backs PayaraServerTools, DiagnosticsTools and the domain-xml
        // and server-log resources below. Whatever state it holds is therefore shared by all of
        // them.
        PayaraDataSource dataSource = new DefaultPayaraDataSource();
        // This can be null when index construction throws. The value is passed on unchanged, so a
        // null here reaches PayaraServerTools as its index argument.
        PayaraDocsIndex docsIndex = buildDocsIndex();
        // The arguments are evaluated in order: the docs index above is built first, then
        // discoverAsadminDocs runs. The returned file array is computed once, here, and this class
        // never refreshes it. .adoc files added to the directory afterwards are not picked up by
        // this code until the process restarts.
        PayaraServerTools tools = new PayaraServerTools(
                dataSource, discoverAsadminDocs(), docsIndex);
        // This helper and the four below take no constructor arguments and are each created
        // exactly once. Every tool call routed to them goes to these single instances, so any
        // state they keep persists across calls.
        ProjectSourceTools source = new ProjectSourceTools();
        JakartaUpgradeTools upgrade = new JakartaUpgradeTools();
        // DiagnosticsTools receives the same shared data source as PayaraServerTools.
        DiagnosticsTools diagnostics = new DiagnosticsTools(dataSource);
        PayaraMicroMavenTools microMaven = new PayaraMicroMavenTools();
        PayaraServerMavenTools serverMaven = new PayaraServerMavenTools();
        PayaraStarterTools starter = new PayaraStarterTools();

        // Standard output carries the protocol stream. That is why the readiness message below is
        // written to standard error instead.
        StdioServerTransportProvider transport = new StdioServerTransportProvider(MCP_MAPPER);

        // Advertised capabilities: tools and prompts announce list-changed notifications.
        // Resources announce list-changed but not subscribe, so clients can read the three
        // resources on demand but cannot subscribe to updates. Each tool lambda below receives a
        // non-null map, because tool() substitutes an empty map. A missing key therefore reads as
        // null from a.get, and the coercion helpers turn that null into "" or the given integer
        // default.
        McpSyncServer server = McpServer.sync(transport)
                .serverInfo("payara-ai-agent", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .tools(true)
                        .resources(false, true)
                        .prompts(true)
                        .build())
                .resources(
                        resource("payara://domain-xml",
                                "Payara domain.xml",
                                "Current Payara domain configuration file",
                                "application/xml",
                                dataSource::readDomainXml),
                        resource("payara://server-log",
                                "Payara server.log (recent)",
                                "Last 500 lines of the configured server log",
                                "text/plain",
                                () -> dataSource.tailServerLog(500)),
                        resource("payara://asadmin-index",
                                "Asadmin command index",
                                "List of available asadmin commands with one-line descriptions",
                                "text/plain",
                                PayaraMcpServer::loadAsadminIndex))
                .prompts(
                        prompt("diagnose-deployment-failure",
                                "Walk through diagnosing a failed application deployment.",
                                List.of(new McpSchema.PromptArgument("appName",
                                        "Name of the application that failed to deploy", true)),
                                a -> """
                                     I'm having trouble deploying the application '%s' on Payara. Please:
                                       1. Tail the last 500 lines of server.log.
                                       2. Search the log for lines mentioning '%s'.
                                       3. Call list_deployed_applications to confirm current state.
                                       4. If errors are present, summarise the root cause and propose the
                                          asadmin deploy / undeploy / redeploy command to fix it.
                                     """.formatted(arg(a, "appName"), arg(a, "appName"))),
                        prompt("tune-jvm-heap",
                                "Inspect JVM heap and GC state, then recommend tuning.",
                                List.of(),
                                a -> """
                                     Help me tune the JVM heap on this Payara server:
                                       1. Fetch a thread dump via fetch_jvm_thread_dump.
                                       2. Fetch MicroProfile /metrics with scope=base.
                                       3. Query java.lang:type=Memory via query_jmx_mbean.
                                       4. Read JVM options from domain.xml (get_domain_xml).
                                       5. Summarise current heap, GC behaviour, and recommend specific
                                          Xmx / Xms / GC option changes - with placeholders for values
                                          that depend on workload.
                                     """),
                        prompt("collect-and-analyze-diagnostics",
                                "Collect a Payara diagnostics bundle and analyse the key artifacts inside it.",
                                List.of(new McpSchema.PromptArgument("domainName",
                                                "Domain name (default domain1)", false),
                                        new McpSchema.PromptArgument("target",
                                                "Optional deployment-group / cluster / instance target", false)),
                                a -> """
                                     Collect a fresh diagnostics bundle from this Payara installation and
                                     identify any anomalies:
                                       1. Call collect_diagnostics with domainName='%s' and target='%s'.
                                          Read the zip path from the asadmin output.
                                       2. Call list_diagnostic_artifacts(zipPath) to see what's inside.
                                       3. Read jvm-report.txt via read_diagnostic_artifact - summarise heap,
                                          GC, system properties, and any obvious red flags.
                                       4. Read thread-dump.txt - flag deadlocks, blocked threads holding
                                          locks, and threads consuming high CPU.
                                       5. If server.log inside the bundle is small enough, read it; if
                                          too large, prefer summarize_recent_errors against the live log.
                                       6. Produce a prioritised list of issues with the line/section that
                                          evidences each one.
                                     """.formatted(a.getOrDefault("domainName", "domain1"),
                                                   a.getOrDefault("target", ""))),
                        prompt("upgrade-jakarta-ee",
                                "Run the Payara advisor and apply its recommendations to the project sources.",
                                List.of(new McpSchema.PromptArgument("projectPath",
                                                "Absolute path to the Maven project root", true),
                                        new McpSchema.PromptArgument("version",
                                                "Advisor plugin version (1.0 or 2.0)", false)),
                                a -> """
                                     Upgrade the Maven project at '%s' using the Payara Jakarta EE Upgrade Advisor.
                                       1. Call run_jakarta_upgrade_advisor with projectPath='%s' and version='%s'
                                          (default 1.0).
                                       2. For every recommendation in the output (look for 'Line of code:' /
                                          'Expression:' entries citing a source file), read that file with
                                          read_source_file and apply the change with apply_source_edit - include
                                          enough surrounding context in oldText so it matches uniquely.
                                       3. After each batch of edits, call compile_maven_project to confirm the
                                          project still builds. If it doesn't, read the failing file and fix
                                          before continuing.
                                       4. Re-run the advisor when you think you're done; stop when it produces
                                          no recommendations.
                                       5. Summarise each file you changed: filename, count of edits, and the
                                          category of change (jakarta package rename, generic added, etc).
                                     """.formatted(arg(a, "projectPath"), arg(a, "projectPath"),
                                                    a.getOrDefault("version", "1.0"))),
                        prompt("audit-jdbc-pools",
                                "Walk all JDBC pools and flag leaks, failed validations, idle pools.",
                                List.of(),
                                a -> """
                                     Audit all JDBC connection pools on this Payara server:
                                       1. Call list_connection_pools to enumerate them.
                                       2. For each pool, call get_connection_pool_stats and (if configured to
                                          execute) ping it via run_asadmin('ping-connection-pool <pool>').
                                       3. Flag pools where:
                                            - num-conn-used is near max-pool-size (leak suspect)
                                            - num-conn-failed-validation is non-zero
                                            - num-conn-used has been zero for a long window (idle pool)
                                       4. Recommend the specific asadmin commands to remediate each issue.
                                     """))
                .tools(
                tool("fetch_asadmin_doc", "Return the full asadmin command documentation for one or more command names (e.g. list-applications, deploy, ping-connection-pool).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "commandNames": {
                              "type": "array",
                              "items": {"type": "string"},
                              "description": "Asadmin command names without the 'asadmin' prefix"
                            }
                          },
                          "required": ["commandNames"]
                        }
                        """,
                        a -> tools.fetchAsadminDoc(asStringList(a.get("commandNames")))),

                tool("run_asadmin", "Execute an asadmin subcommand chosen by the agent. Gated by PAYARA_AI_ASADMIN_AUTOEXEC. For user-authorised commands use run_asadmin_approved instead.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "command": {"type": "string", "description": "Full asadmin subcommand with arguments"}
                          },
                          "required": ["command"]
                        }
                        """,
                        a -> tools.runAsadmin(asString(a.get("command")))),

                tool("run_asadmin_approved", "Execute an asadmin subcommand the user has explicitly authorised (typed verbatim or confirmed when proposed). Bypasses the autoexec gate - will run mutating commands.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "command": {"type": "string", "description": "Full asadmin subcommand with arguments"}
                          },
                          "required": ["command"]
                        }
                        """,
                        a -> tools.runAsadminApproved(asString(a.get("command")))),

                tool("fetch_monitoring_endpoint", "GET a Payara monitoring REST endpoint under /monitoring and return the JSON body.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "endpoint": {"type": "string", "description": "Endpoint path, e.g. /domain/server/jvm/memory"}
                          },
                          "required": ["endpoint"]
                        }
                        """,
                        a -> tools.fetchMonitoringEndpoint(asString(a.get("endpoint")))),

                tool("query_jmx_mbean", "Query a JMX MBean by full ObjectName and return all readable attributes.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "mbeanName": {"type": "string", "description": "Fully-qualified MBean ObjectName"}
                          },
                          "required": ["mbeanName"]
                        }
                        """,
                        a -> tools.queryJmxMbean(asString(a.get("mbeanName")))),

                tool("get_domain_xml", "Return the current domain.xml configuration of the Payara domain.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.getDomainXml()),

                tool("tail_server_log", "Return the last N lines of the Payara server.log.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "lines": {"type": "integer", "description": "Number of trailing lines (max 5000)", "default": 200}
                          }
                        }
                        """,
                        a -> tools.tailServerLog(asInt(a.get("lines"), 200))),

                tool("fetch_microprofile_health", "GET MicroProfile /health (aggregated) or a sub-probe (live | ready | started).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "subPath": {"type": "string", "enum": ["live", "ready", "started"], "description": "Optional sub-probe"}
                          }
                        }
                        """,
                        a -> tools.fetchMicroProfileHealth(asString(a.get("subPath")))),

                tool("fetch_microprofile_metrics", "GET MicroProfile /metrics. Optionally scope to base | vendor | application.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "scope": {"type": "string", "enum": ["base", "vendor", "application"], "description": "Optional metrics scope"}
                          }
                        }
                        """,
                        a -> tools.fetchMicroProfileMetrics(asString(a.get("scope")))),

                tool("list_deployed_applications", "List applications deployed on the domain with their context roots and enabled state.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.listDeployedApplications()),

                tool("get_connection_pool_stats", "Return live statistics for one JDBC connection pool (used/free/wait/failed-validation).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "poolName": {"type": "string", "description": "Connection pool JNDI name"}
                          },
                          "required": ["poolName"]
                        }
                        """,
                        a -> tools.getConnectionPoolStats(asString(a.get("poolName")))),

                tool("list_data_grid_members", "Return Hazelcast / Payara Data Grid cluster member list and health.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.listDataGridMembers()),

                tool("search_server_log", "Grep the server.log for lines matching a substring or Java regex; returns up to maxLines hits.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "pattern":  {"type": "string", "description": "Substring or Java regex"},
                            "maxLines": {"type": "integer", "description": "1-2000", "default": 200}
                          },
                          "required": ["pattern"]
                        }
                        """,
                        a -> tools.searchServerLog(asString(a.get("pattern")), asInt(a.get("maxLines"), 200))),

                tool("list_connection_pools", "Enumerate all JDBC connection pools configured on the domain.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.listConnectionPools()),

                tool("list_jms_destinations", "Enumerate JMS destinations (queues/topics) and connection factories.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.listJmsDestinations()),

                tool("get_server_info", "Return Payara version, build info, uptime, and debug-mode flag.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.getServerInfo()),

                tool("fetch_jvm_thread_dump", "Return a full JVM thread dump (read-only) for diagnosing hangs / deadlocks.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.fetchJvmThreadDump()),

                tool("list_cluster_instances", "Return cluster topology - instances, their cluster, and up/down state.",
                        "{ \"type\": \"object\", \"properties\": {} }\n",
                        a -> tools.listClusterInstances()),

                tool("summarize_recent_errors", "Group recent server.log errors by exception fingerprint and return a structured summary (counts + sample line each). Cheaper than tailing thousands of raw lines.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "lookbackLines": {"type": "integer", "description": "Lookback, max 5000", "default": 1000},
                            "maxGroups":     {"type": "integer", "description": "Max distinct groups to show, max 50", "default": 10}
                          }
                        }
                        """,
                        a -> tools.summarizeRecentErrors(asInt(a.get("lookbackLines"), 1000),
                                                           asInt(a.get("maxGroups"), 10))),

                // --- Diagnostics bundle (wraps asadmin collect-diagnostics) ---
                tool("collect_diagnostics", "Run `asadmin collect-diagnostics` and return its output. Produces a zip bundle (domain.xml, server.log, thread-dump.txt, jvm-report.txt, optional heap dump) in the user's home directory.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "target":     {"type": "string", "description": "Deployment group / cluster / instance name"},
                            "obfuscate":  {"type": "boolean", "description": "Mask sensitive values", "default": false},
                            "domainName": {"type": "string", "description": "Domain name (default domain1)", "default": "domain1"}
                          }
                        }
                        """,
                        a -> {
                            // An omitted target or domainName arrives as an empty string rather
                            // than null. The schema's default of domain1 is not substituted in
                            // this lambda.
                            String target = asString(a.get("target"));
                            boolean obfuscate = a.get("obfuscate") instanceof Boolean b && b;
                            String domainName = asString(a.get("domainName"));
                            return diagnostics.collectDiagnostics(target, obfuscate, domainName);
                        }),

                tool("list_diagnostic_artifacts", "List files inside a Payara diagnostics zip bundle.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "zipPath": {"type": "string", "description": "Absolute path to the diagnostics zip"}
                          },
                          "required": ["zipPath"]
                        }
                        """,
                        a -> diagnostics.listDiagnosticArtifacts(asString(a.get("zipPath")))),

                tool("read_diagnostic_artifact", "Read a single text artifact (thread-dump.txt, jvm-report.txt, etc.) from inside a diagnostics zip bundle. Max 500 KB.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "zipPath":      {"type": "string"},
                            "artifactPath": {"type": "string", "description": "Entry path inside the zip"}
                          },
                          "required": ["zipPath", "artifactPath"]
                        }
                        """,
                        a -> diagnostics.readDiagnosticArtifact(asString(a.get("zipPath")),
                                                                  asString(a.get("artifactPath")))),

                // --- Payara Micro: Maven plugin-driven lifecycle ---
                tool("build_payara_micro_bundle", "Wraps `mvn payara-micro:bundle` - produces the Uber JAR under target/.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath":           {"type": "string"},
                            "payaraMicroVersion":    {"type": "string", "description": "e.g. 6.2024.4"},
                            "autoDeployArtifact":    {"type": "boolean", "default": true}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> {
                            // An omitted projectPath or payaraMicroVersion is passed on as an
                            // empty string. The version example in the schema is not used as a
                            // fallback here.
                            String projectPath = asString(a.get("projectPath"));
                            String version = asString(a.get("payaraMicroVersion"));
                            // The test is inverted so the flag defaults to true. A missing key is
                            // not a Boolean and gives true; Boolean false gives false; Boolean
                            // true gives true. The string "false" is not a Boolean either, so it
                            // also gives true. This matches the schema default of true.
                            boolean autoDeploy = !(a.get("autoDeployArtifact") instanceof Boolean b) || b;
                            return microMaven.buildPayaraMicroBundle(projectPath, version, autoDeploy);
                        }),

                tool("start_payara_micro_daemon", "Wraps `mvn payara-micro:start -Ddaemon=true` - background launch.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "useUberJar":  {"type": "boolean", "default": false},
                            "deployWar":   {"type": "boolean", "default": false},
                            "contextRoot": {"type": "string", "description": "e.g. /myapp"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> {
                            // An omitted projectPath or contextRoot arrives as an empty string.
                            String projectPath = asString(a.get("projectPath"));
                            // Both flags here use the opt-in pattern, true only for an actual
                            // Boolean true. The pattern variable b is scoped to its own &&
                            // expression, which is why the next line can reuse the same name.
                            boolean useUberJar = a.get("useUberJar") instanceof Boolean b && b;
                            boolean deployWar = a.get("deployWar") instanceof Boolean b && b;
                            String contextRoot = asString(a.get("contextRoot"));
                            return microMaven.startPayaraMicroDaemon(projectPath, useUberJar, deployWar, contextRoot);
                        }),

                tool("stop_payara_micro", "Wraps `mvn payara-micro:stop` - terminate a running daemon.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "processId":   {"type": "string", "description": "Process ID (empty to use useUberJar)"},
                            "useUberJar":  {"type": "boolean", "default": false}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> {
                            // An omitted processId arrives as an empty string. The schema
                            // description pairs that empty value with useUberJar.
                            String projectPath = asString(a.get("projectPath"));
                            String processId = asString(a.get("processId"));
                            // Opt-in flag: a missing value or a non-Boolean such as the string
                            // "true" gives false.
                            boolean useUberJar = a.get("useUberJar") instanceof Boolean b && b;
                            return microMaven.stopPayaraMicro(projectPath, processId, useUberJar);
                        }),

                tool("run_payara_micro_dev_mode", "Wraps `mvn payara-micro:dev` - auto-deploy + live-reload + keep-state. Hard-timeout-bounded. The watcher + Micro JVM die when mvn is killed at timeoutSeconds (not a persistent dev session).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath":    {"type": "string"},
                            "timeoutSeconds": {"type": "integer", "default": 120, "description": "1-3600"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> microMaven.runPayaraMicroDevMode(
                                asString(a.get("projectPath")),
                                asInt(a.get("timeoutSeconds"), 120))),

                tool("reload_payara_micro_deployment", "Wraps `mvn payara-micro:reload` - redeploy without JVM restart.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath":     {"type": "string"},
                            "hotDeploy":       {"type": "boolean", "default": false},
                            "sourcesChanged":  {"type": "string", "description": "Comma-separated changed file paths"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> {
                            // sourcesChanged is passed as the raw comma-separated string, or ""
                            // when absent; this lambda does not split it.
                            String projectPath = asString(a.get("projectPath"));
                            // Opt-in flag: only a JSON boolean true enables hot deploy.
                            boolean hotDeploy = a.get("hotDeploy") instanceof Boolean b && b;
                            String sourcesChanged = asString(a.get("sourcesChanged"));
                            return microMaven.reloadPayaraMicroDeployment(projectPath, hotDeploy, sourcesChanged);
                        }),

                // --- Payara Server: Maven plugin-driven lifecycle ---
                tool("run_payara_server_dev_mode", "Wraps `mvn payara-server:dev` - auto-deploy + live-reload + exploded + keep-state + trim-log. Hard-timeout-bounded; watcher + server die when mvn is killed at timeoutSeconds (not a persistent dev session).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath":      {"type": "string"},
                            "payaraServerPath": {"type": "string"},
                            "domainName":       {"type": "string"},
                            "debugPort":        {"type": "string"},
                            "browser":          {"type": "string", "enum": ["chrome", "firefox", ""], "default": ""},
                            "timeoutSeconds":   {"type": "integer", "default": 120, "description": "1-3600"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> serverMaven.runPayaraServerDevMode(
                                asString(a.get("projectPath")),
                                asString(a.get("payaraServerPath")),
                                asString(a.get("domainName")),
                                asString(a.get("debugPort")),
                                asString(a.get("browser")),
                                asInt(a.get("timeoutSeconds"), 120))),

                tool("stop_payara_server", "Wraps `mvn payara-server:stop` - graceful shutdown of a Payara Server instance started for a Maven project.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "domainName":  {"type": "string", "default": "domain1"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> serverMaven.stopPayaraServer(
                                asString(a.get("projectPath")),
                                asString(a.get("domainName")))),

                tool("start_payara_server", "Wraps `mvn payara-server:start` with a hard timeout. The mvn driver is killed after timeoutSeconds but the forked server JVM usually keeps running. Stop via runAsadmin('stop-domain <name>').",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath":          {"type": "string"},
                            "payaraServerVersion":  {"type": "string", "description": "e.g. 6.2025.3"},
                            "payaraServerPath":     {"type": "string"},
                            "domainName":           {"type": "string", "default": "domain1"},
                            "timeoutSeconds":       {"type": "integer", "default": 120, "description": "Hard ceiling for mvn driver (max 600)"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> serverMaven.startPayaraServer(
                                asString(a.get("projectPath")),
                                asString(a.get("payaraServerVersion")),
                                asString(a.get("payaraServerPath")),
                                asString(a.get("domainName")),
                                asInt(a.get("timeoutSeconds"), 120))),

                // --- Payara Starter (start.payara.fish) ---
                tool("list_payara_versions", "List Payara Server versions compatible with a Jakarta EE version. Wraps `GET /resources/version` on start.payara.fish. Call before generate_payara_starter_project to choose a current payaraVersion.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "jakartaEEVersion": {"type": "string", "enum": ["8", "9", "9.1", "10", "11"]}
                          },
                          "required": ["jakartaEEVersion"]
                        }
                        """,
                        a -> starter.listPayaraVersions(asString(a.get("jakartaEEVersion")))),

                tool("generate_payara_starter_project", "POSTs to the live Payara Starter (start.payara.fish/resources/starter) and unzips the produced project into targetDirectory. configJson is the ApplicationConfiguration body: at minimum {groupId, artifactId, payaraVersion}. Optional: platform (micro|server|none), jakartaEEVersion, javaVersion, profile, docker, mpConfig, mpOpenAPI, mpFaultTolerance, mpMetrics, auth, erDiagram (Mermaid).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "targetDirectory": {"type": "string", "description": "Absolute path; must be empty or non-existent"},
                            "configJson":      {"type": "string", "description": "ApplicationConfiguration JSON body"}
                          },
                          "required": ["targetDirectory", "configJson"]
                        }
                        """,
                        a -> starter.generatePayaraStarterProject(
                                asString(a.get("targetDirectory")),
                                asString(a.get("configJson")))),

                // --- Jakarta EE upgrade: advisor + source edits ---
                tool("run_jakarta_upgrade_advisor", "Run the Payara Jakarta EE Upgrade Advisor (fish.payara.advisor:advisor-maven-plugin) against a Maven project. Returns the full Maven console output for the LLM to parse for advice entries.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string", "description": "Absolute path to the Maven project root"},
                            "version":     {"type": "string", "description": "Advisor plugin version, e.g. '1.0' or '2.0'", "default": "1.0"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> upgrade.runJakartaUpgradeAdvisor(
                                asString(a.get("projectPath")),
                                asString(a.get("version")))),

                tool("compile_maven_project", "Run `mvn -q compile` on a Maven project. Use this to verify source edits.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string", "description": "Absolute path to the Maven project root"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> source.compileMavenProject(asString(a.get("projectPath")))),

                tool("list_project_source_files", "List source files in a project matching a glob pattern (e.g. '**/*.java').",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "glob":        {"type": "string", "default": "**/*.java"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> source.listProjectSourceFiles(asString(a.get("projectPath")),
                                                            asString(a.get("glob")))),

                tool("read_source_file", "Read a source file's content with line numbers prepended. Refuses files > 200 KB.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "filePath": {"type": "string"}
                          },
                          "required": ["filePath"]
                        }
                        """,
                        a -> source.readSourceFile(asString(a.get("filePath")))),

                tool("apply_source_edit", "Make a targeted text replacement in a source file. oldText must match exactly once - include enough context to make it unique.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "filePath": {"type": "string"},
                            "oldText":  {"type": "string", "description": "Exact text to find"},
                            "newText":  {"type": "string", "description": "Replacement text"}
                          },
                          "required": ["filePath", "oldText", "newText"]
                        }
                        """,
                        a -> source.applySourceEdit(asString(a.get("filePath")),
                                                      asString(a.get("oldText")),
                                                      asString(a.get("newText")))),

                tool("read_source_file_range", "Read a specific line range from a source file (1-indexed, inclusive).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "filePath":  {"type": "string"},
                            "startLine": {"type": "integer", "description": "First line, 1-indexed"},
                            "endLine":   {"type": "integer", "description": "Last line, 1-indexed"}
                          },
                          "required": ["filePath", "startLine", "endLine"]
                        }
                        """,
                        a -> source.readSourceFileRange(asString(a.get("filePath")),
                                                          asInt(a.get("startLine"), 1),
                                                          asInt(a.get("endLine"), 1))),

                tool("search_in_project", "Grep for a substring or Java regex across project source files. Returns up to 200 hits as `relative/path:line: content`.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "pattern":     {"type": "string"},
                            "glob":        {"type": "string", "default": "**/*.java"}
                          },
                          "required": ["projectPath", "pattern"]
                        }
                        """,
                        a -> source.searchInProject(asString(a.get("projectPath")),
                                                      asString(a.get("pattern")),
                                                      asString(a.get("glob")))),

                tool("bulk_replace_in_project", "Replace ALL occurrences of oldText with newText across project files matching a glob. Pass dryRun=true to preview without writing. Best for sweeps like 'javax.servlet' → 'jakarta.servlet'.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"},
                            "oldText":     {"type": "string"},
                            "newText":     {"type": "string"},
                            "glob":        {"type": "string", "default": "**/*.java"},
                            "dryRun":      {"type": "boolean", "default": true}
                          },
                          "required": ["projectPath", "oldText", "newText"]
                        }
                        """,
                        a -> {
                            String projectPath = asString(a.get("projectPath"));
                            String oldText = asString(a.get("oldText"));
                            String newText = asString(a.get("newText"));
                            String glob = asString(a.get("glob"));
                            // The flag is opt-out, so a call without dryRun previews by default. A
                            // missing key gives true, Boolean false gives false, and the string
                            // "false" gives true. Only a JSON boolean false passes dryRun=false to
                            // the helper.
                            boolean dryRun = !(a.get("dryRun") instanceof Boolean b) || b;
                            return source.bulkReplaceInProject(projectPath, oldText, newText, glob, dryRun);
                        }),

                tool("run_maven_tests", "Run `mvn -q test` and return the output.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "projectPath": {"type": "string"}
                          },
                          "required": ["projectPath"]
                        }
                        """,
                        a -> source.runMavenTests(asString(a.get("projectPath")))),

                tool("search_payara_issues", "Search github.com/payara/Payara's public issue tracker. After pulling an error from server.log, feed the exception class + key keywords to find related known issues (closed ones often have a fix).",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "query": {"type": "string", "description": "Exception class + key keywords"},
                            "k":     {"type": "integer", "description": "Max issues, 1-10", "default": 5}
                          },
                          "required": ["query"]
                        }
                        """,
                        a -> tools.searchPayaraIssues(asString(a.get("query")), asInt(a.get("k"), 5))),

                tool("search_payara_docs", "Semantic search across the full Payara-Documentation repo (RAG). Returns the top-K matching documentation snippets with source file names.",
                        """
                        {
                          "type": "object",
                          "properties": {
                            "query": {"type": "string", "description": "Natural-language search query"},
                            "k":     {"type": "integer", "description": "Max snippets, 1-20", "default": 5}
                          },
                          "required": ["query"]
                        }
                        """,
                        a -> tools.searchPayaraDocs(asString(a.get("query")), asInt(a.get("k"), 5))))
                .build();

        // Written to standard error because standard output is reserved for protocol messages. A
        // stray print to System.out would insert text into the stream the client parses.
        System.err.println("payara-ai-agent MCP server ready on stdio");
        // The hook runs when the JVM shuts down normally, for example on a termination signal or
        // System.exit. It calls closeGracefully on the built server. It does not run if the
        // process is forcibly killed.
        Runtime.getRuntime().addShutdownHook(new Thread(server::closeGracefully));
        // A thread joining itself waits for its own termination, so this call never returns
        // normally and main stays blocked while the transport handles requests. If the thread is
        // interrupted, the InterruptedException propagates out of main, which declares throws
        // Exception.
        Thread.currentThread().join();
    }

    // ---- SDK wiring helpers ----

    @FunctionalInterface
    private interface ToolHandler {
        /**
         * Like a Function, but allowed to throw checked exceptions, so helper methods with throws
         * clauses can be called directly from the tool lambdas. Anything thrown is converted into
         * an error result by tool().
         */
        String invoke(Map<String, Object> args) throws Exception;
    }

    /**
     * Unlike ToolHandler, produce declares no checked exceptions. Only unchecked exceptions can
     * reach the catch in resource(), and method references such as dataSource::readDomainXml and
     * loadAsadminIndex must fit this signature.
     */
    @FunctionalInterface
    private interface ResourceProducer {
        String produce();
    }

    /**
     * Pairs a tool definition with an adapter that normalises a missing argument object to an
     * empty map, runs the handler, and wraps the returned string as a single text content item.
     * Example: a tail_server_log call with no arguments yields Map.of(), so a.get("lines") is
     * null, asInt falls back to 200, and tools.tailServerLog(200) runs.
     */
    private static McpServerFeatures.SyncToolSpecification tool(
            String name, String description, String jsonSchema, ToolHandler handler) {
        // The schema string is parsed with the shared mapper when this method runs, which happens
        // once per tool while main assembles the server. It is not parsed again for each call.
        McpSchema.Tool def = McpSchema.Tool.builder()
                .name(name)
                .description(description)
                .inputSchema(MCP_MAPPER, jsonSchema)
                .build();
        // The exchange parameter is ignored, so handlers have no access to the client session.
        // They only see the argument map.
        return new McpServerFeatures.SyncToolSpecification(def, (exchange, request) -> {
            try {
                // Map.of() is immutable. Handlers must treat the argument map as read-only,
                // because writing to the substituted empty map throws
                // UnsupportedOperationException, which the catch below would report as a tool
                // error.
                String result = handler.invoke(request.arguments() == null
                        ? Map.of() : request.arguments());
                // false marks the call as successful. The two trailing nulls leave the remaining
                // optional result fields unset.
                return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent(result)), false, null, null);
            } catch (Exception ex) {
                // Checked and unchecked exceptions both end here instead of escaping to the SDK.
                // The message is returned as text with the error flag set to true. An exception
                // with a null message produces the text "error: null".
                return new McpSchema.CallToolResult(List.of(new McpSchema.TextContent("error: " + ex.getMessage())), true, null, null);
            }
        });
    }

    private static McpServerFeatures.SyncResourceSpecification resource(
            String uri, String name, String description, String mimeType, ResourceProducer producer) {
        McpSchema.Resource def = McpSchema.Resource.builder()
                .uri(uri)
                .name(name)
                .description(description)
                .mimeType(mimeType)
                .build();
        return new McpServerFeatures.SyncResourceSpecification(def, (exchange, request) -> {
            // The body is always assigned before use: either the producer's result or the error
            // text built in the catch.
            String body;
            try {
                body = producer.produce();
            } catch (Exception ex) {
                body = "error producing " + uri + ": " + ex.getMessage();
            }
            // Exactly one contents entry is returned. It echoes the URI and mime type captured at
            // registration, not values taken from the request.
            return new McpSchema.ReadResourceResult(List.of(
                    new McpSchema.TextResourceContents(uri, mimeType, body)));
        });
    }

    /**
     * render receives the argument map and may not throw checked exceptions. prompt() has no
     * try/catch around it, so an unchecked exception from a template propagates out of the prompt
     * handler.
     */
    @FunctionalInterface
    private interface PromptProducer {
        String render(Map<String, Object> arguments);
    }

    /**
     * Registers a prompt whose listing shows its name, description and declared arguments. On a
     * get request it renders the template into a single USER-role text message and reuses the
     * prompt description as the result description.
     */
    private static McpServerFeatures.SyncPromptSpecification prompt(
            String name,
            String description,
            List<McpSchema.PromptArgument> arguments,
            PromptProducer producer) {
        // Marking an argument as required here only advertises it to clients. The render lambdas
        // in main still read values through arg() or getOrDefault, so a missing value never causes
        // an exception in them.
        McpSchema.Prompt def = new McpSchema.Prompt(name, description, arguments);
        return new McpServerFeatures.SyncPromptSpecification(def, (exchange, request) -> {
            // This is the same null-to-empty-map normalisation as in tool(), so templates can call
            // get and getOrDefault without checking the map for null.
            Map<String, Object> a = request.arguments() == null ? Map.of() : request.arguments();
            String body = producer.render(a);
            return new McpSchema.GetPromptResult(
                    description,
                    List.of(new McpSchema.PromptMessage(
                            McpSchema.Role.USER,
                            new McpSchema.TextContent(body))));
        });
    }

    /**
     * Returns a visible placeholder instead of null. For example, if diagnose-deployment-failure
     * is requested without appName, both %s slots become "<appName>", giving text such as
     * "deploying the application '<appName>' on Payara". Non-string values are rendered with
     * toString. getOrDefault, used for the optional prompt arguments, differs: it falls back only
     * when the key is absent.
     */
    private static String arg(Map<String, Object> arguments, String key) {
        Object v = arguments.get(key);
        return v == null ? "<" + key + ">" : v.toString();
    }

    private static String loadAsadminIndex() {
        // try-with-resources closes the stream after reading. A null resource is permitted in that
        // construct and is simply not closed, so the null check below is reached safely.
        try (InputStream in = PayaraMcpServer.class.getClassLoader()
                .getResourceAsStream("doc-index.adoc")) {
            return in == null ? ""
                    : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only IOException is caught here. The message is returned as the resource body, so
            // resource() never sees this failure as an exception.
            return "error reading doc-index.adoc: " + e.getMessage();
        }
    }

    // ---- argument coercion helpers ----

    private static List<String> asStringList(Object value) {
        // A JSON array becomes a list with each element passed through String.valueOf. Numbers
        // become their text and null elements become the string "null". For example, ["deploy", 3]
        // becomes ["deploy", "3"]. The result of toList is unmodifiable.
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        // A missing commandNames gives an empty list rather than null.
        if (value == null) return List.of();
        // A single scalar such as "deploy" is wrapped as a one-element list, so a client that
        // sends a plain string instead of an array still gets one command looked up.
        return List.of(value.toString());
    }

    /**
     * Never returns null. Absent or JSON-null arguments become "", and other types use toString.
     * For example, a numeric jakartaEEVersion of 10 becomes "10", and a Boolean becomes "true" or
     * "false".
     */
    private static String asString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Coerces a loosely typed JSON value to int. No range limits are enforced here; caps such as
     * "max 5000" in the schemas are not checked by this method.
     */
    private static int asInt(Object value, int defaultValue) {
        // intValue truncates and can wrap. A double 3.9 becomes 3, and a long beyond int range
        // wraps to a value of a different magnitude, possibly negative.
        if (value instanceof Number n) return n.intValue();
        // Strings are trimmed and then parsed, so " 42 " becomes 42. Blank strings skip parsing
        // and fall through to the default.
        if (value instanceof String s && !s.isBlank()) {
            // Unparsable text such as "4.5" or "abc" is ignored and the default is returned.
            // Non-numeric types such as Boolean also reach the default.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    // ---- Docs/RAG index ----

    private static PayaraDocsIndex buildDocsIndex() {
        // Both paths sit under the JVM temp directory: payara-docs is the documentation root and
        // payara-docs-index.json is the persistence file. They last only as long as that directory
        // keeps them.
        File docsRoot = new File(System.getProperty("java.io.tmpdir"), "payara-docs");
        Path persist = Path.of(
                System.getProperty("java.io.tmpdir"), "payara-docs-index.json");
        // Catching Throwable rather than Exception means errors such as a missing class during
        // index construction are also reduced to a warning. The server then still starts, with a
        // null index passed to PayaraServerTools.
        try {
            return new PayaraDocsIndex(docsRoot, persist);
        } catch (Throwable t) {
            // The warning goes to standard error so it stays out of the protocol stream on
            // standard output.
            System.err.println("warn: docs index unavailable: " + t.getMessage());
            return null;
        }
    }

    // ---- Asadmin docs discovery ----

    private static File[] discoverAsadminDocs() {
        // Lookup order: the environment variable, then the system property, then a fixed Command
        // Reference path under payara-docs in the temp directory. That default sits under the same
        // root buildDocsIndex uses. A blank value counts as unset at each step; for example, an
        // empty environment variable plus a property of /opt/docs means /opt/docs is used.
        String configured = System.getenv("PAYARA_AI_ASADMIN_DOCS_DIR");
        if (configured == null || configured.isBlank()) {
            configured = System.getProperty("payara.ai.asadmin.docs.dir");
        }
        if (configured == null || configured.isBlank()) {
            File defaultDir = new File(System.getProperty("java.io.tmpdir"),
                    "payara-docs/docs/modules/ROOT/pages/Technical Documentation/Payara Server Documentation/Command Reference");
            // The default path is used only if it already exists as a directory. Otherwise
            // configured keeps whatever the property lookup left: null, or a blank string that
            // fails the directory check below.
            if (defaultDir.isDirectory()) configured = defaultDir.getAbsolutePath();
        }
        // Every unresolved case returns an empty array rather than null, so PayaraServerTools
        // always receives an array.
        if (configured == null) return new File[0];
        File dir = new File(configured);
        // A configured path that does not exist or is a regular file also yields an empty array,
        // with no warning printed.
        if (!dir.isDirectory()) return new File[0];
        // Only direct children whose names end in ".adoc" are taken, and the match is
        // case-sensitive, so ".ADOC" files are skipped. Subdirectories are not searched, and the
        // array order is whatever listFiles returns, which the platform does not specify.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".adoc"));
        // listFiles returns null when an I/O error occurs while listing, for example if the
        // directory vanished after the check above. That case is also mapped to an empty array.
        return files == null ? new File[0] : files;
    }
}
