/*
 * Exposes three payara-server-maven-plugin goals (start, dev, stop) as LangChain4j tools. Each
 * tool first validates the project root through projectRoot and returns an error string if it is
 * not a Maven project. It then builds a batch-mode argument list with the fully qualified goal and
 * a -D property for each non-blank option. Start and dev are long-running, so they go through
 * MavenInvoker.runWithTimeout with a clamped timeout, each with its own upper cap. Stop uses the
 * untimed MavenInvoker.run.
 */
package fish.payara.tools.ai.maven;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.util.MavenInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Maven goals contributed by the {@code payara-server-maven-plugin}. Each method wraps a single
 * plugin goal via {@link MavenInvoker} so the agent can drive the Maven-managed Payara Server
 * lifecycle (start, dev, stop) without needing to construct {@code mvn} command lines itself.
 *
 * <p>Plugin coordinates: {@code fish.payara.maven.plugins:payara-server-maven-plugin}.
 *
 * <p>Tool descriptions call out each goal's blocking / watcher behaviour. The long-running
 * goals (start, dev) run under a {@code timeoutSeconds} cap.
 */
public class PayaraServerMavenTools {

    /**
     * Fully qualified, so the goal resolves without a plugin prefix mapping; each tool adds
     * ':start', ':dev' or ':stop'.
     */
    private static final String PLUGIN = "fish.payara.maven.plugins:payara-server-maven-plugin";
    /**
     * Shared fallback for both timed goals when timeoutSeconds is zero or negative; their upper
     * caps differ.
     */
    private static final int    DEFAULT_TIMEOUT_SECONDS = 120;

    @Tool("Start a full Payara Server instance for the current Maven project. Wraps "
            + "`mvn payara-server:start` with a hard timeout - after timeoutSeconds the mvn driver "
            + "is killed but the forked server JVM keeps running. Returns the startup output "
            + "captured so far. To stop the server later, call runAsadmin with 'stop-domain "
            + "<domainName>'. The dev goal is not exposed because it's designed for interactive "
            + "developer use.")
    public String startPayaraServer(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Payara Server version, e.g. '6.2025.3' (empty for plugin default)") String payaraServerVersion,
            @P("Path to an existing Payara Server install (empty to let the plugin download)") String payaraServerPath,
            @P("Domain name (empty for the plugin default, usually 'domain1')") String domainName,
            @P("Hard timeout in seconds for the mvn driver, default 120") int timeoutSeconds) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        // Start is capped at 600 seconds: 0 or -1 gives 120, 300 stays 300, and 900 becomes 600.
        // Per the tool description, reaching the timeout ends only the mvn driver, not the forked
        // server.
        int timeout = timeoutSeconds <= 0 ? DEFAULT_TIMEOUT_SECONDS : Math.min(timeoutSeconds, 600);

        List<String> args = new ArrayList<>();
        args.add("-B");
        args.add(PLUGIN + ":start");
        // Each optional string becomes a -D property only when it is non-blank, so empty values
        // keep the plugin default; for example, a domainName of '' sends no -DdomainName.
        if (payaraServerVersion != null && !payaraServerVersion.isBlank()) {
            args.add("-DpayaraServerVersion=" + payaraServerVersion);
        }
        if (payaraServerPath != null && !payaraServerPath.isBlank()) {
            args.add("-DpayaraServerPath=" + payaraServerPath);
        }
        if (domainName != null && !domainName.isBlank()) {
            args.add("-DdomainName=" + domainName);
        }
        // Both timed goals pass the clamped value to runWithTimeout, and its result string is
        // returned unchanged.
        return MavenInvoker.runWithTimeout(root, timeout, args.toArray(new String[0]));
    }

    @Tool("Run `mvn payara-server:dev` with a hard timeout. Dev mode pre-configures auto-deploy, "
            + "live-reload, exploded deployment, keep-state, and trim-log. IMPORTANT: unlike "
            + "startPayaraServer, the dev watcher runs *inside* the mvn JVM - when timeoutSeconds "
            + "elapses both the watcher and the server die. Use this for short smoke runs (verify "
            + "dev mode boots, exercise the agent's edit\u2192auto-reload loop briefly); for a "
            + "persistent dev session the user should invoke `mvn payara-server:dev` directly in "
            + "a terminal.")
    public String runPayaraServerDevMode(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Path to an existing Payara Server install (empty to let the plugin download)") String payaraServerPath,
            @P("Domain name (empty for plugin default)") String domainName,
            @P("Debug port to attach a debugger to (empty for plugin default 9009)") String debugPort,
            @P("Browser to auto-open ('chrome', 'firefox', or empty to skip)") String browser,
            @P("Hard timeout in seconds for the mvn driver (1-3600, default 120)") int timeoutSeconds) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        // Dev allows up to 3600 seconds, six times the start cap; for example, 1800 stays 1800
        // here but would be cut to 600 in startPayaraServer.
        int timeout = timeoutSeconds <= 0 ? DEFAULT_TIMEOUT_SECONDS : Math.min(timeoutSeconds, 3600);

        List<String> args = new ArrayList<>();
        args.add("-B");
        args.add(PLUGIN + ":dev");
        if (payaraServerPath != null && !payaraServerPath.isBlank()) {
            args.add("-DpayaraServerPath=" + payaraServerPath);
        }
        if (domainName != null && !domainName.isBlank()) {
            args.add("-DdomainName=" + domainName);
        }
        // debugPort is kept as a string and passed on without checking that it is numeric; a blank
        // value means the plugin default.
        if (debugPort != null && !debugPort.isBlank()) {
            args.add("-DdebugPort=" + debugPort);
        }
        // browser is also passed verbatim: the description offers 'chrome' or 'firefox', but any
        // non-blank text is forwarded.
        if (browser != null && !browser.isBlank()) {
            args.add("-Dbrowser=" + browser);
        }
        return MavenInvoker.runWithTimeout(root, timeout, args.toArray(new String[0]));
    }

    @Tool("Stop a running Payara Server instance for a Maven project. Wraps `mvn payara-server:stop`"
            + " - the canonical counterpart to startPayaraServer. Use this to gracefully terminate "
            + "the Maven-managed server.")
    public String stopPayaraServer(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Domain name (empty for the plugin default)") String domainName) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        List<String> args = new ArrayList<>();
        args.add("-B");
        // Stop has no timeout and goes through MavenInvoker.run; without a domainName, the
        // plugin's default domain is the target.
        args.add(PLUGIN + ":stop");
        if (domainName != null && !domainName.isBlank()) {
            args.add("-DdomainName=" + domainName);
        }
        return MavenInvoker.run(root, args.toArray(new String[0]));
    }

    /**
     * Same check as in the Micro tools: null, a non-directory, or a directory with no regular
     * pom.xml all yield null, which each tool turns into an error string.
     */
    private static Path projectRoot(String projectPath) {
        if (projectPath == null) return null;
        Path root = Path.of(projectPath);
        if (Files.isDirectory(root) && Files.isRegularFile(root.resolve("pom.xml"))) {
            return root;
        }
        return null;
    }
}
