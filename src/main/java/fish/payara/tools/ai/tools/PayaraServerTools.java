/*
 * Exposes Payara administration and diagnostics to the agent as langchain4j tools, where each
 * @Tool description is the text the model reads when it chooses a call. Most methods forward their
 * arguments unchanged to the injected PayaraDataSource and return its string as the tool result. A
 * few do work locally: fetchAsadminDoc reads .adoc files from the array given at construction,
 * summarizeRecentErrors clamps its arguments and summarises a log tail with ServerLogAnalyzer,
 * searchPayaraIssues calls a static searcher, and searchPayaraDocs queries an optional docs index.
 * A missing doc file or docs index is reported as text, not thrown.
 */
package fish.payara.tools.ai.tools;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.issues.PayaraIssueSearcher;
import fish.payara.tools.ai.logs.ServerLogAnalyzer;
import fish.payara.tools.ai.rag.PayaraDocsIndex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Holds no mutable state, because the three fields are set once in the constructors, so tool calls
 * do not depend on each other's order.
 */
public class PayaraServerTools {

    private final PayaraDataSource dataSource;
    private final File[] asadminDocs;
    private final PayaraDocsIndex docsIndex;

    /**
     * Leaves docsIndex null, so searchPayaraDocs answers that the index is not configured.
     */
    public PayaraServerTools(PayaraDataSource dataSource, File[] asadminDocs) {
        this(dataSource, asadminDocs, null);
    }

    public PayaraServerTools(PayaraDataSource dataSource, File[] asadminDocs, PayaraDocsIndex docsIndex) {
        this.dataSource = dataSource;
        // A null array becomes an empty one, so fetchAsadminDoc can loop without a null check;
        // every requested name then gets a not-found warning.
        this.asadminDocs = asadminDocs == null ? new File[0] : asadminDocs;
        this.docsIndex = docsIndex;
    }

    @Tool("Returns the full Payara asadmin command documentation for one or more command names "
            + "(e.g. 'list-applications', 'deploy', 'ping-connection-pool'). Use this before "
            + "constructing an asadmin command to confirm syntax and required parameters.")
    public String fetchAsadminDoc(
            @P("Asadmin command names without the 'asadmin ' prefix") List<String> commandNames) {
        // An empty list is rejected up front; after this point each name adds at least one line,
        // so the result is never empty.
        if (commandNames == null || commandNames.isEmpty()) return "error: no command names supplied";
        StringBuilder sb = new StringBuilder();
        // Each name scans the whole doc array, so the cost is names times files, and a name
        // repeated in the list repeats its section.
        for (String name : commandNames) {
            boolean found = false;
            for (File doc : asadminDocs) {
                // replace strips .adoc wherever it occurs, not only as a suffix, so deploy.adoc
                // becomes deploy; the match with the requested name is exact and case-sensitive.
                String docName = doc.getName().replace(".adoc", "");
                if (docName.equals(name)) {
                    try {
                        sb.append("=== ").append(name).append(" ===\n")
                          .append(Files.readString(Paths.get(doc.getAbsolutePath()))).append("\n\n");
                        found = true;
                    } catch (IOException e) {
                        // found stays false here, so a read failure produces this error line and
                        // then the not-found warning below.
                        sb.append("error reading ").append(doc.getName()).append(": ").append(e.getMessage()).append("\n");
                    }
                    // Stops at the first file whose base name matches, whether or not reading it
                    // succeeded, so later files with the same base name are never read.
                    break;
                }
            }
            // A missing doc does not end the loop, so one call can return a mix of doc sections
            // and warnings.
            if (!found) sb.append("warning: no asadmin doc found for '").append(name).append("'\n");
        }
        return sb.toString();
    }

    @Tool("Execute an asadmin subcommand chosen by YOU (the agent) - not one the user typed verbatim. "
            + "Behaviour is gated by PAYARA_AI_ASADMIN_AUTOEXEC: when 'off' (default) the suggested command is "
            + "returned, when 'readonly' only list-*/get-*/ping-*/show-*/generate-*/monitor-*/version/uptime/list/get run, "
            + "when 'all' everything runs. For commands the USER explicitly typed or approved, use "
            + "runAsadminApproved instead.")
    public String runAsadmin(@P("Full asadmin subcommand with arguments, without the 'asadmin' prefix") String command) {
        // The autoexec policy is applied inside the data source; this method adds no checks of its
        // own.
        return dataSource.executeAsadmin(command);
    }

    @Tool("Execute an asadmin subcommand that the USER has explicitly authorised. Bypasses the "
            + "PAYARA_AI_ASADMIN_AUTOEXEC gate, so it runs even mutating commands (deploy, create-*, "
            + "delete-*, set, etc.). Call this when EITHER:\n"
            + "  (1) the user typed 'asadmin <cmd>' or 'run asadmin <cmd>' verbatim - typing the command IS "
            + "the authorisation; do NOT ask again.\n"
            + "  (2) you proposed a command and the user said 'yes' / 'run it' / 'go ahead'.\n"
            + "Otherwise use runAsadmin, which respects the autoexec policy. After execution show the "
            + "asadmin output verbatim so the user can see what happened.")
    public String runAsadminApproved(@P("Full asadmin subcommand, without the 'asadmin' prefix") String command) {
        // No gate is applied here either. The only difference from runAsadmin is which data-source
        // method is called, so the choice between them rests on the model following the two
        // descriptions.
        return dataSource.executeAsadminApproved(command);
    }

    @Tool("Calls a path under Payara's REST Monitoring Service tree at /monitoring/... "
            + "(e.g. '/domain/server/jvm/memory', '/domain/server/http-service/server', '/domain/server/web/request'). "
            + "Use for raw live runtime data — heap, threads, HTTP listener stats, "
            + "web request timing. For JDBC pool stats prefer getConnectionPoolStats; for "
            + "deployed apps prefer listDeployedApplications. "
            + "If monitoring levels were OFF the implementation auto-enables all modules at HIGH "
            + "and retries transparently — no manual enable step needed.")
    public String fetchMonitoringEndpoint(@P("Endpoint path under /monitoring, with or without leading slash") String endpoint) {
        // The path is forwarded exactly as given, with or without a leading slash.
        return dataSource.fetchMonitoringEndpoint(endpoint);
    }

    @Tool("Queries a JMX MBean by its full ObjectName (e.g. 'java.lang:type=Memory') "
            + "and returns all readable attributes. Useful for low-level JVM and Payara-specific "
            + "metrics not exposed via the monitoring REST endpoints.")
    public String queryJmxMbean(@P("Fully-qualified MBean ObjectName") String mbeanName) {
        return dataSource.queryJmxMbean(mbeanName);
    }

    @Tool("Returns the current domain.xml configuration of the Payara domain. "
            + "Use this when the user's question is about configured values "
            + "(pools, JVM options, virtual servers, etc.) rather than runtime state.")
    public String getDomainXml() {
        return dataSource.readDomainXml();
    }

    @Tool("Returns the last N lines of the Payara server.log. "
            + "Use this to diagnose runtime errors, deployment failures, or warnings.")
    public String tailServerLog(@P("Number of lines from the end, max 5000") int lines) {
        // lines is forwarded unclamped here, unlike summarizeRecentErrors, which bounds its own
        // lookback before calling the same data-source method.
        return dataSource.tailServerLog(lines);
    }

    @Tool("Calls the MicroProfile /health endpoint and returns the aggregated health JSON. "
            + "Use 'live', 'ready', or 'started' to query a specific probe; omit for the overall view. "
            + "This includes both app-defined @Liveness/@Readiness checks and Payara's HealthCheck service.")
    public String fetchMicroProfileHealth(
            @P("Optional sub-probe: live | ready | started") String subPath) {
        return dataSource.fetchMicroProfileHealth(subPath);
    }

    @Tool("Returns MicroProfile /metrics output. Use 'base', 'vendor', or 'application' to scope; "
            + "omit for all. Captures app-defined @Counted/@Timed metrics that are not visible via JMX.")
    public String fetchMicroProfileMetrics(
            @P("Optional scope: base | vendor | application") String scope) {
        return dataSource.fetchMicroProfileMetrics(scope);
    }

    @Tool("Lists deployed applications on the domain - runs "
            + "`asadmin list-applications --long` under the hood (always force-executed, "
            + "regardless of PAYARA_AI_ASADMIN_AUTOEXEC). Returns one application per "
            + "line with its type / lifecycle status. Prefer this for high-level "
            + "questions like 'what's deployed?'. If the user explicitly typed "
            + "'asadmin list-applications', use runAsadmin instead.")
    public String listDeployedApplications() {
        return dataSource.listDeployedApplications();
    }

    @Tool("Returns live statistics for one JDBC connection pool: numconnused, numconnfree, "
            + "averagewaittime, numconnfailedvalidation, numconntimedout, etc. "
            + "Use this for JDBC pool drill-down before deciding whether to ping-connection-pool.")
    public String getConnectionPoolStats(@P("Connection pool name (jndi name)") String poolName) {
        return dataSource.getConnectionPoolStats(poolName);
    }

    @Tool("Returns the Hazelcast / Data Grid cluster members and their health. "
            + "Use this when the user asks about clustering, replication, or session high-availability.")
    public String listDataGridMembers() {
        return dataSource.listDataGridMembers();
    }

    @Tool("Grep the Payara server.log for lines matching a substring or Java regex pattern, "
            + "returning up to maxLines hits. Prefer this over tailServerLog when the user "
            + "is asking about a specific error, app, or component.")
    public String searchServerLog(
            @P("Substring or Java regex pattern") String pattern,
            @P("Max matching lines to return (1-2000, default 200)") int maxLines) {
        // Neither pattern nor maxLines is validated here, so the 1 to 2000 range and the default
        // in the description are not applied by this method.
        return dataSource.searchServerLog(pattern, maxLines);
    }

    @Tool("Enumerate all JDBC connection pools configured on the domain (names + datasource class). "
            + "Use this before calling getConnectionPoolStats when you don't yet know the pool name.")
    public String listConnectionPools() {
        return dataSource.listConnectionPools();
    }

    @Tool("Enumerate JMS destinations (queues / topics) and their connection factories.")
    public String listJmsDestinations() {
        return dataSource.listJmsDestinations();
    }

    @Tool("Returns Payara server version, build info, uptime, and debug-mode flag. "
            + "Use as the first call when answering 'is this running?' or 'which Payara version is this?'.")
    public String getServerInfo() {
        return dataSource.getServerInfo();
    }

    @Tool("Returns a full JVM thread dump (read-only). "
            + "Use this to diagnose hangs, deadlocks, long-running requests, or stuck threads.")
    public String fetchJvmThreadDump() {
        return dataSource.fetchJvmThreadDump();
    }

    @Tool("Returns cluster topology: instances, the cluster they belong to, and up/down state. "
            + "Distinct from listDataGridMembers - this is the Payara cluster admin "
            + "view, that is the Hazelcast-level view.")
    public String listClusterInstances() {
        return dataSource.listClusterInstances();
    }

    @Tool("Scans the recent server.log and returns a structured summary: total "
            + "error/warning tag counts, and the top distinct exception fingerprints "
            + "(exception class + first stack frame) with occurrence counts and a "
            + "sample line each. Use this before tailServerLog when the user asks "
            + "'what's wrong?' on a large log.")
    public String summarizeRecentErrors(
            @P("Lookback lines, default 1000, max 5000") int lookbackLines,
            @P("Max distinct groups to show, default 10, max 50") int maxGroups) {
        // Zero or a negative value falls back to 1000, and larger values are capped at 5000: 0
        // gives 1000, 300 stays 300, and 8000 gives 5000.
        int lookback = lookbackLines <= 0 ? 1000 : Math.min(lookbackLines, 5000);
        // The group count is clamped the same way: -1 gives 10, 20 stays 20, and 75 gives 50.
        int max = maxGroups <= 0 ? 10 : Math.min(maxGroups, 50);
        // Fetches the log tail with the clamped count and hands the returned text to
        // ServerLogAnalyzer with the clamped group limit.
        return ServerLogAnalyzer.summarize(dataSource.tailServerLog(lookback), max);
    }

    @Tool("Search the public Payara issue tracker at github.com/payara/Payara for issues "
            + "matching a query. Returns the top K hits with title, open/closed state, "
            + "URL, and a short body snippet. Use this AFTER pulling an error from "
            + "server.log: feed the exception class name plus 1-2 keywords from the "
            + "error as the query, then cite any matching issues (with URLs and state - "
            + "closed issues often have the fix) in your reply. Uses the anonymous "
            + "GitHub Search API (rate-limited to 60 req/hour).")
    public String searchPayaraIssues(
            @P("Search query - typically exception class + key keywords") String query,
            @P("Max issues to return, 1-10 (default 5)") int k) {
        // This is a static call that uses no state from this class; query and k are passed
        // unchecked.
        return PayaraIssueSearcher.search(query, k);
    }

    @Tool("Semantic search over the full Payara-Documentation repository AND the "
            + "Jakarta EE tutorial matching the detected Payara version "
            + "(Payara 5.x → EE 8, 6.x → EE 10, 7.x → EE 11). "
            + "Covers asadmin reference, MicroProfile, deployment, HA, security, plus "
            + "Jakarta EE specs and worked examples. Use this when the user's question "
            + "is conceptual ('how does session replication work?', 'show me a JAX-RS "
            + "example') rather than about live server state.")
    public String searchPayaraDocs(
            @P("Natural-language query") String query,
            @P("Max snippets to return, 1-20 (default 5)") int k) {
        // The two-argument constructor, or passing null, leaves the index unset, and the agent
        // then gets a fixed message instead of a search.
        if (docsIndex == null) {
            return "Payara docs index is not configured.";
        }
        // k is forwarded unchecked, so the 1 to 20 bound in the description is not applied here.
        return docsIndex.search(query, k);
    }
}
