package fish.payara.tools.ai.tools;

import fish.payara.tools.ai.JMXClient;
import fish.payara.tools.ai.util.MavenInvoker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultPayaraDataSource implements PayaraDataSource {

    /** How auto-execution of asadmin commands is gated. See {@code PAYARA_AI_ASADMIN_AUTOEXEC}. */
    public enum AutoexecMode {
        /** No auto-execution. Every call returns a "suggested command" string. */
        OFF,
        /** Auto-execute commands whose first word is in the read-only allowlist; suggest the rest. */
        READONLY,
        /** Auto-execute everything verbatim. WARNING — destructive commands will run. */
        ALL;

        static AutoexecMode parse(String s) {
            if (s == null) return OFF;
            return switch (s.trim().toLowerCase()) {
                case "readonly" -> READONLY;
                case "all"      -> ALL;
                default         -> OFF;
            };
        }
    }

    /**
     * Read-only asadmin command prefixes. A command is considered read-only when its
     * first whitespace-delimited word starts with one of these (see
     * {@link #isReadOnlyAsadminCommand}). Common read patterns: {@code list-*},
     * {@code get-*}, {@code ping-connection-pool},
     * {@code generate-jvm-report}, {@code show-component-status}.
     */
    private static final List<String> READONLY_PREFIXES = List.of(
            "list-", "get-", "ping-", "show-", "generate-", "monitor-"
    );
    private static final Set<String> READONLY_BARE = Set.of(
            "version", "uptime", "list", "get"
    );

    private final String adminUrl;
    private final String httpListenerUrl;
    private final String jmxUrl;
    private final Path domainXmlPath;
    private final Path serverLogPath;
    private final String asadminPath;
    private final AutoexecMode autoexec;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public DefaultPayaraDataSource() {
        this.adminUrl        = setting("PAYARA_AI_ADMIN_URL", "payara.ai.admin.url", "http://localhost:4848");
        this.httpListenerUrl = setting("PAYARA_AI_HTTP_URL",  "payara.ai.http.url",  "http://localhost:8080");
        this.jmxUrl          = setting("PAYARA_AI_JMX_URL",   "payara.ai.jmx.url",   "service:jmx:rmi:///jndi/rmi://localhost:8686/jmxrmi");

        // Path defaults derived from PAYARA_AI_HOME when not explicitly set. This keeps
        // callers from having to enumerate every Payara sub-path. Resolution accepts:
        //   1. The user pointed directly at a server root (has {@code glassfish/domains/}).
        //   2. The user pointed at a parent dir with payara*/ subdirs.
        //      Prefer {@code payara6}/{@code payara7}, fall back to 5/8.
        // Each individual override (PAYARA_AI_DOMAIN_XML_PATH etc.) still wins when set.
        String payaraHome = setting("PAYARA_AI_HOME", "payara.ai.home", null);
        String domainName = setting("PAYARA_AI_DOMAIN_NAME", "payara.ai.domain.name", "domain1");
        String resolvedRoot = resolvePayaraRoot(payaraHome, domainName);
        this.domainXmlPath  = pathSetting("PAYARA_AI_DOMAIN_XML_PATH", "payara.ai.domain.xml.path",
                deriveDomainXmlPath(resolvedRoot, domainName));
        this.serverLogPath  = pathSetting("PAYARA_AI_SERVER_LOG_PATH", "payara.ai.server.log.path",
                deriveServerLogPath(resolvedRoot, domainName));
        this.asadminPath    = setting("PAYARA_AI_ASADMIN_PATH", "payara.ai.asadmin.path",
                deriveAsadminPath(resolvedRoot));
        this.autoexec       = AutoexecMode.parse(setting("PAYARA_AI_ASADMIN_AUTOEXEC",
                "payara.ai.asadmin.autoexec", "readonly"));
    }

    /**
     * Resolve the Payara root from {@code PAYARA_AI_HOME}, accepting either a server root
     * (the directory with {@code glassfish/}) or a parent directory with versioned
     * subdirectories ({@code payara7/}, {@code payara6/}, ...). Returns null if
     * {@code PAYARA_AI_HOME} wasn't set.
     */
    static String resolvePayaraRoot(String payaraHome, String domainName) {
        if (payaraHome == null || payaraHome.isBlank()) return null;
        Path home = Path.of(payaraHome);
        // Case 1: PAYARA_AI_HOME is already a server root.
        if (hasStandardLayout(home, domainName)) return home.toString();
        // Case 2: PAYARA_AI_HOME is a containers dir; prefer payara6, then payara7, then 5/8/payara.
        for (String candidate : List.of("payara6", "payara7", "payara5", "payara8", "payara")) {
            Path nested = home.resolve(candidate);
            if (hasStandardLayout(nested, domainName)) return nested.toString();
        }
        // Fall back to treating it as a server root and hope for the best.
        return home.toString();
    }

    private static boolean hasStandardLayout(Path root, String domainName) {
        try {
            return Files.isDirectory(root.resolve("glassfish").resolve("domains").resolve(domainName));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Standard layout: &lt;root&gt;/glassfish/domains/&lt;name&gt;/config/domain.xml. */
    static Path deriveDomainXmlPath(String payaraHome, String domainName) {
        return payaraHome == null ? null
                : Path.of(payaraHome, "glassfish", "domains", domainName, "config", "domain.xml");
    }

    /** Standard layout: &lt;root&gt;/glassfish/domains/&lt;name&gt;/logs/server.log. */
    static Path deriveServerLogPath(String payaraHome, String domainName) {
        return payaraHome == null ? null
                : Path.of(payaraHome, "glassfish", "domains", domainName, "logs", "server.log");
    }

    /** Resolved asadmin path — &lt;root&gt;/bin/asadmin (or .bat on Windows). Defaults to a bare "asadmin" when no root is known. */
    static String deriveAsadminPath(String payaraHome) {
        if (payaraHome == null) return "asadmin";
        String bin = MavenInvoker.IS_WINDOWS ? "asadmin.bat" : "asadmin";
        return Path.of(payaraHome, "bin", bin).toString();
    }

    // ----- Imperative access -----

    /**
     * Run an asadmin command, gated by {@code payara.ai.asadmin.autoexec}:
     * <ul>
     *   <li>{@code OFF}: returns the suggested command for the user to run.</li>
     *   <li>{@code READONLY}: auto-executes commands that start with a read-only looking
     *       verb ({@code list-*}, {@code get-*}, {@code show-*}, {@code ping-*}, etc.);
     *       returns the suggested command for anything else.</li>
     *   <li>{@code ALL}: executes every command verbatim — destructive ones included.</li>
     * </ul>
     */
    @Override
    public String executeAsadmin(String command) {
        if (command == null || command.isBlank()) return "error: empty asadmin command";
        return switch (autoexec) {
            case ALL -> forceAsadmin(command);
            case READONLY -> {
                if (isReadOnlyAsadminCommand(command)) yield forceAsadmin(command);
                yield "asadmin auto-execution is gated to read-only commands. Suggested command:\n  "
                        + asadminPath + " " + command;
            }
            case OFF -> "asadmin auto-execution is disabled. Suggested command:\n  "
                    + asadminPath + " " + command;
        };
    }

    /**
     * Like {@link #executeAsadmin} but bypasses the autoexec gate, for commands
     * the user has explicitly approved.
     */
    @Override
    public String executeAsadminApproved(String command) {
        if (command == null || command.isBlank()) return "error: empty asadmin command";
        return forceAsadmin(command);
    }

    /**
     * Returns true if the command's first word indicates it's safe to auto-execute under
     * {@code READONLY} mode. Pure function — exposed for unit testing.
     */
    static boolean isReadOnlyAsadminCommand(String command) {
        if (command == null) return false;
        String trimmed = command.trim();
        if (trimmed.isEmpty()) return false;
        String firstWord = trimmed.split("\\s+", 2)[0].toLowerCase();
        if (READONLY_BARE.contains(firstWord)) return true;
        for (String prefix : READONLY_PREFIXES) {
            if (firstWord.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Always executes asadmin — used internally once the autoexec gate has been satisfied. */
    private String forceAsadmin(String command) {
        try {
            String[] parts = command.trim().split("\\s+");
            String[] argv  = new String[parts.length + 1];
            argv[0] = asadminPath;
            System.arraycopy(parts, 0, argv, 1, parts.length);
            Process p = new ProcessBuilder(argv)
                    .redirectErrorStream(true)
                    .start();
            String out;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
                out = sb.toString();
            }
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            return "error: " + e.getMessage();
        }
    }

    @Override
    public String fetchMonitoringEndpoint(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) return "error: empty endpoint";
        String path = endpoint.startsWith("/") ? endpoint : "/" + endpoint;
        String response = adminGet("/monitoring" + path, "application/json");
        // If we got a 404 (monitoring disabled or level too low), auto-enable HIGH
        // for all monitoring modules and retry once.
        if (response != null && response.startsWith("HTTP 404")) {
            String enableResult = forceAsadmin(
                    "set-monitoring-level --module=jvm:transactionService:connectorService:jmsService"
                            + ":security:webContainer:jersey:webServicesContainer:jpa"
                            + ":jdbcConnectionPool:threadPool:ejbContainer:orb"
                            + ":connectorConnectionPool:deployment:httpService"
                            + " --level=HIGH:HIGH:HIGH:HIGH:HIGH:HIGH:HIGH:HIGH"
                            + ":HIGH:HIGH:HIGH:HIGH:HIGH:HIGH:HIGH:HIGH"
                            + " --target=server-config");
            // Retry once after enabling
            response = adminGet("/monitoring" + path, "application/json");
            return "[monitoring auto-enabled: " + enableResult.trim() + "]\n" + response;
        }
        return response;
    }

    @Override
    public String queryJmxMbean(String mbeanName) {
        if (mbeanName == null || mbeanName.isBlank()) return "error: empty mbean name";
        try {
            JMXServiceURL serviceURL = new JMXServiceURL(jmxUrl);
            try (JMXConnector connector = JMXConnectorFactory.connect(serviceURL, null)) {
                MBeanServerConnection mbsc = connector.getMBeanServerConnection();
                ObjectName name = new ObjectName(mbeanName);
                MBeanInfo info = mbsc.getMBeanInfo(name);
                Map<String, Object> attrs = new HashMap<>();
                for (MBeanAttributeInfo a : info.getAttributes()) {
                    if (a.isReadable()) {
                        try {
                            attrs.put(a.getName(), mbsc.getAttribute(name, a.getName()));
                        } catch (Exception ex) {
                            attrs.put(a.getName(), "<error: " + ex.getMessage() + ">");
                        }
                    }
                }
                StringBuilder sb = new StringBuilder(mbeanName).append('\n');
                attrs.forEach((k, v) -> sb.append("  ").append(k).append(" = ").append(v).append('\n'));
                return sb.toString();
            }
        } catch (Exception e) {
            return "error querying JMX " + mbeanName + ": " + e.getMessage();
        }
    }

    /**
     * Expand all readable JMX attributes for {@code mbeanName} into a
     * {@code JSONObject}. Numeric values are stored directly; composite values
     * (e.g. {@code HeapMemoryUsage}) become a nested object holding their numeric
     * fields. Other values are skipped.
     *
     * @return JSON string on success, or an {@code "error: ..."} string on failure.
     */
    @Override
    public String fetchJmxAsJson(String mbeanName) {
        if (mbeanName == null || mbeanName.isBlank()) return "error: empty mbean name";
        try {
            JMXServiceURL serviceURL = new JMXServiceURL(jmxUrl);
            try (JMXConnector connector = JMXConnectorFactory.connect(serviceURL, null)) {
                MBeanServerConnection mbsc = connector.getMBeanServerConnection();
                ObjectName name = new ObjectName(mbeanName);
                MBeanInfo info = mbsc.getMBeanInfo(name);
                JSONObject result = new JSONObject();
                for (MBeanAttributeInfo a : info.getAttributes()) {
                    if (!a.isReadable()) continue;
                    try {
                        Object val = mbsc.getAttribute(name, a.getName());
                        flattenJmxValue(result, a.getName(), val);
                    } catch (Exception ignored) {
                        // skip attributes that throw on read
                    }
                }
                return result.toString();
            }
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    private static void flattenJmxValue(JSONObject out, String prefix, Object val) {
        if (val instanceof CompositeData cd) {
            JSONObject nested = new JSONObject();
            for (String key : cd.getCompositeType().keySet()) {
                Object child = cd.get(key);
                if (child instanceof Number n) nested.put(key, n.doubleValue());
            }
            if (!nested.isEmpty()) out.put(prefix, nested);
        } else if (val instanceof Number n) {
            out.put(prefix, n.doubleValue());
        }
    }

    @Override
    public String readDomainXml() {
        if (domainXmlPath == null) return "error: PAYARA_AI_DOMAIN_XML_PATH is not configured";
        try {
            return Files.readString(domainXmlPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "error reading " + domainXmlPath + ": " + e.getMessage();
        }
    }

    @Override
    public String tailServerLog(int lines) {
        int n = lines <= 0 ? 200 : Math.min(lines, 5000);
        if (serverLogPath != null) {
            return tailServerLogFromFile(n);
        }
        return tailServerLogFromRest(n);
    }

    /** Read the tail directly from the local server.log file. */
    private String tailServerLogFromFile(int n) {
        try (RandomAccessFile raf = new RandomAccessFile(serverLogPath.toFile(), "r")) {
            long length = raf.length();
            // A final newline ends the last line rather than starting an empty one.
            if (length > 0) {
                raf.seek(length - 1);
                if (raf.read() == '\n') length--;
            }
            Deque<String> tail = new ArrayDeque<>(n);
            StringBuilder line = new StringBuilder();
            for (long pos = length - 1; pos >= 0 && tail.size() <= n; pos--) {
                raf.seek(pos);
                int c = raf.read();
                if (c == '\n') {
                    tail.addFirst(utf8(line));
                    line.setLength(0);
                    if (tail.size() == n) break;
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0 && tail.size() < n) tail.addFirst(utf8(line));
            return String.join("\n", tail);
        } catch (IOException e) {
            return "error tailing " + serverLogPath + ": " + e.getMessage();
        }
    }

    /** The line's bytes, gathered last first one char each, decoded as UTF-8. */
    private static String utf8(StringBuilder reversedBytes) {
        return new String(reversedBytes.reverse().toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** View-log REST returns the log contents directly; we tail client-side. */
    private String tailServerLogFromRest(int n) {
        String body = stripHttpStatus(adminGet("/management/domain/view-log", "text/plain"));
        if (body == null || body.startsWith("error fetching")) {
            return body + "\n(hint: set PAYARA_AI_SERVER_LOG_PATH for direct file access)";
        }
        String[] allLines = body.split("\\r?\\n");
        if (allLines.length <= n) return body;
        StringBuilder sb = new StringBuilder();
        for (int i = allLines.length - n; i < allLines.length; i++) {
            sb.append(allLines[i]).append('\n');
        }
        return sb.toString();
    }

    /** Strip the {@code HTTP <status>\n} prefix that {@link #rawGet} adds to responses. */
    private static String stripHttpStatus(String response) {
        if (response == null) return null;
        if (response.startsWith("HTTP ")) {
            int nl = response.indexOf('\n');
            return nl >= 0 ? response.substring(nl + 1) : "";
        }
        return response;
    }

    // ----- MicroProfile -----

    @Override
    public String fetchMicroProfileHealth(String subPath) {
        String suffix = (subPath == null || subPath.isBlank()) ? "" : "/" + subPath.replaceFirst("^/", "");
        return rawGet(httpListenerUrl + "/health" + suffix, "application/json");
    }

    @Override
    public String fetchMicroProfileMetrics(String scope) {
        String suffix = (scope == null || scope.isBlank()) ? "" : "/" + scope.replaceFirst("^/", "");
        String body = rawGet(httpListenerUrl + "/metrics" + suffix,
                "text/plain;version=0.0.4, application/json;q=0.5, */*;q=0.1");
        return cap(body, 50000, "Prometheus /metrics body");
    }

    /**
     * Trim a payload that would consume too much of the LLM's context window. Most
     * fetch* methods are naturally small (a few KB); {@code Prometheus /metrics} is the
     * exception because it grows unbounded with class counts, JVM detail, and app
     * metrics. A truncation marker is appended so the LLM can recognise the cut and
     * either ask for a filtered scope (base/vendor/application) or query Payara
     * directly for the full dump.
     */
    private static String cap(String body, int maxBytes, String label) {
        if (body == null || body.length() <= maxBytes) return body;
        return body.substring(0, maxBytes) + "\n\n"
                + "... [truncated - " + label + " was " + body.length()
                + " bytes; capped at " + maxBytes
                + " to fit the LLM context window. Filter with a scope (base/vendor/application)"
                + " or query Payara directly for the full dump.]";
    }

    // ----- Application and resource sub-tools -----

    @Override
    public String listDeployedApplications() {
        // Fallback chain:
        //   1. asadmin list-applications --long  (needs the asadmin binary
        //                                         on the host that runs the agent)
        //   2. GET /management/domain/applications  (used when the asadmin
        //                                             process can't start)
        String asadminOutput = forceAsadmin("list-applications --long");
        if (!looksLikeAsadminProcessFailure(asadminOutput)) return asadminOutput;
        return listDeployedAppsFromApplicationsResource();
    }

    /**
     * Parse {@code /management/domain/applications} (JSON) and return a short
     * summary listing the application names. The shape we parse:
     * <pre>
     * {
     *   "extraProperties": {
     *     "childResources": {
     *       "&lt;app name&gt;": "/management/domain/applications/application/&lt;app name&gt;",
     *       ...
     *     }
     *   }
     * }
     * </pre>
     */
    private String listDeployedAppsFromApplicationsResource() {
        String response = adminGet("/management/domain/applications", "application/json");
        if (response == null || response.startsWith("error")) return response == null ? "error: empty response" : response;
        String body = stripHttpStatus(response);
        if (body == null || body.isBlank()) {
            return "error: empty body from /management/domain/applications";
        }
        try {
            JSONObject json = new JSONObject(body);
            JSONObject extras = json.optJSONObject("extraProperties");
            JSONObject childResources = extras == null ? null : extras.optJSONObject("childResources");
            if (childResources == null) {
                return "no childResources in /management/domain/applications response - "
                        + "this Payara may not have any apps deployed (or the response shape is unfamiliar). "
                        + "Raw body: " + body;
            }
            if (childResources.isEmpty()) return "No applications deployed.";
            StringBuilder sb = new StringBuilder("Deployed applications (").append(childResources.length()).append("):\n");
            for (String name : childResources.keySet()) sb.append("  ").append(name).append('\n');
            return sb.toString();
        } catch (JSONException e) {
            return "error parsing /management/domain/applications JSON: " + e.getMessage();
        }
    }

    @Override
    public String getConnectionPoolStats(String poolName) {
        if (poolName == null || poolName.isBlank()) return "error: empty pool name";
        // Pool stats live under the monitoring subtree:
        //   GET /monitoring/domain/server/resources/<poolName>
        return adminGet("/monitoring/domain/server/resources/" + poolName, "application/json");
    }

    @Override
    public String listDataGridMembers() {
        // Tries the local asadmin binary first; falls back to admin REST when
        // the asadmin process can't be started.
        return forceAsadminWithRestFallback("list-hazelcast-cluster-members",
                "/management/domain/list-hazelcast-cluster-members");
    }

    /**
     * Call {@code forceAsadmin} and, if it looks like an asadmin process
     * failure (binary not found / not runnable), fall back to an admin REST
     * GET at {@code restPath}. Returns whichever produced useful output. The
     * REST body is expected to be JSON and is returned verbatim — the LLM
     * does well at summarising it.
     */
    private String forceAsadminWithRestFallback(String asadminCmd, String restPath) {
        String result = forceAsadmin(asadminCmd);
        if (looksLikeAsadminProcessFailure(result)) {
            return adminGet(restPath, "application/json");
        }
        return result;
    }

    /**
     * Returns true when {@code output} looks like an asadmin-process failure
     * (binary not found, IO error, etc.) rather than a "the command ran but
     * Payara rejected it" outcome. {@link #forceAsadmin} prefixes its IO/
     * interrupt failures with {@code "error:"}; the intercept relies on that.
     */
    static boolean looksLikeAsadminProcessFailure(String output) {
        if (output == null) return false;
        String lower = output.toLowerCase();
        if (!lower.startsWith("error")) return false;
        return lower.contains("cannot run program")
                || lower.contains("no such file")
                || lower.contains("cannot find the file")
                || lower.contains("createprocess error")
                || lower.contains("permission denied");
    }

    @Override
    public String searchServerLog(String pattern, int maxLines) {
        if (pattern == null || pattern.isBlank()) return "error: empty search pattern";
        int cap = maxLines <= 0 ? 200 : Math.min(maxLines, 2000);
        Pattern compiled;
        try {
            compiled = Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            // Fallback: treat the pattern as a literal (case-sensitive substring).
            compiled = Pattern.compile(Pattern.quote(pattern));
        }
        if (serverLogPath != null) {
            return searchServerLogInFile(compiled, cap, pattern);
        }
        return searchServerLogViaRest(compiled, cap, pattern);
    }

    private String searchServerLogInFile(Pattern compiled, int cap, String pattern) {
        try (var r = Files.newBufferedReader(serverLogPath, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            String line;
            int matched = 0;
            while ((line = r.readLine()) != null && matched < cap) {
                if (compiled.matcher(line).find()) {
                    sb.append(line).append('\n');
                    matched++;
                }
            }
            if (matched == 0) return "no matches for: " + pattern;
            return matched + " matching line(s):\n" + sb;
        } catch (IOException e) {
            return "error searching " + serverLogPath + ": " + e.getMessage();
        }
    }

    private String searchServerLogViaRest(Pattern compiled, int cap, String pattern) {
        String body = stripHttpStatus(adminGet("/management/domain/view-log", "text/plain"));
        if (body == null || body.startsWith("error fetching")) {
            return body + "\n(hint: set PAYARA_AI_SERVER_LOG_PATH for direct file access)";
        }
        StringBuilder sb = new StringBuilder();
        int matched = 0;
        for (String line : body.split("\\r?\\n")) {
            if (matched >= cap) break;
            if (compiled.matcher(line).find()) {
                sb.append(line).append('\n');
                matched++;
            }
        }
        if (matched == 0) return "no matches for: " + pattern;
        return matched + " matching line(s):\n" + sb;
    }

    @Override
    public String listConnectionPools() {
        return adminGet("/management/domain/resources/jdbc-connection-pool", "application/json");
    }

    @Override
    public String listJmsDestinations() {
        // Combine admin-object-resource (JMS destinations) and connector-connection-pool
        // (JMS connection factories) into a single block.
        String dests = adminGet("/management/domain/resources/admin-object-resource", "application/json");
        String factories = adminGet("/management/domain/resources/connector-connection-pool", "application/json");
        return "== JMS destinations (admin-object-resource) ==\n" + dests
                + "\n== JMS connection factories (connector-connection-pool) ==\n" + factories;
    }

    // ----- Operations sub-tools -----

    @Override
    public String getServerInfo() {
        // Same pattern as listDataGridMembers: asadmin first, REST fallback.
        String version = forceAsadminWithRestFallback("version --verbose", "/management/domain/version?verbose=true");
        String uptime  = forceAsadminWithRestFallback("uptime",           "/management/domain/uptime");
        return version + "\n--- uptime ---\n" + uptime;
    }

    @Override
    public String fetchJvmThreadDump() {
        // Tries the local asadmin binary first; falls back to the admin REST
        // surface when asadmin process-launch fails.
        return forceAsadminWithRestFallback(
                "generate-jvm-report --type=thread",
                "/management/domain/generate-jvm-report?type=thread");
    }

    @Override
    public String listClusterInstances() {
        // REST: GET /management/domain/list-instances?long=true
        return forceAsadminWithRestFallback(
                "list-instances --long",
                "/management/domain/list-instances?long=true");
    }

    @Override
    public String collectDiagnostics(String target, boolean obfuscate, String domainName) {
        // Runs through the autoexec gate like any other asadmin command.
        StringBuilder cmd = new StringBuilder("collect-diagnostics");
        if (target != null && !target.isBlank()) cmd.append(" --target ").append(target);
        if (obfuscate)                            cmd.append(" --obfuscate");
        String domain = (domainName == null || domainName.isBlank()) ? "domain1" : domainName;
        cmd.append(' ').append(domain);
        return executeAsadmin(cmd.toString());
    }

    public Set<String> getJmxParentNodes() {
        return JMXClient.getParentNodes();
    }

    // ----- helpers -----

    private String adminGet(String path, String accept) {
        return rawGet(adminUrl + path, accept);
    }

    private String rawGet(String url, String accept) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", accept)
                .header("X-Requested-By", "payara-ai-agent")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        try {
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            return "HTTP " + res.statusCode() + "\n" + res.body();
        } catch (IOException | InterruptedException e) {
            return "error fetching " + url + ": " + e.getMessage();
        }
    }

    private static String setting(String envName, String sysProp, String defaultValue) {
        String v = System.getenv(envName);
        if (v == null || v.isEmpty()) v = System.getProperty(sysProp);
        return v == null || v.isEmpty() ? defaultValue : v;
    }

    private static Path pathSetting(String envName, String sysProp, Path defaultValue) {
        String v = setting(envName, sysProp, null);
        return v == null ? defaultValue : Path.of(v);
    }
}
