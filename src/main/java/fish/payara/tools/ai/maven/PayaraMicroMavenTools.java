/*
 * Exposes five payara-micro-maven-plugin goals (bundle, start, stop, dev, reload) as LangChain4j
 * tools an agent can call. Each tool first checks through projectRoot that the path is a directory
 * holding pom.xml, and returns an error string if it is not. It then builds a Maven argument list
 * of batch mode, the fully qualified goal, and -D properties only for the options that were set,
 * and hands that list to MavenInvoker. Dev mode goes through runWithTimeout with a clamped
 * timeout; the other four use run. The tool descriptions expect bundle to run before start with
 * useUberJar, and start to run before stop or reload.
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
 * Maven goals contributed by the {@code payara-micro-maven-plugin}. Each method wraps a single plugin goal.
 *
 * Plugin coordinates: {@code fish.payara.maven.plugins:payara-micro-maven-plugin}
 */
public class PayaraMicroMavenTools {

    /**
     * Goals are addressed as groupId:artifactId:goal, so Maven finds the plugin without the
     * project needing a prefix mapping; each tool appends its goal name after a colon.
     */
    private static final String PLUGIN = "fish.payara.maven.plugins:payara-micro-maven-plugin";

    @Tool("Build a Payara Micro Uber JAR from a Maven project. Wraps `mvn payara-micro:bundle`. "
            + "Produces `<artifactId>-microbundle.jar` under target/. Typically takes 30-60 seconds. "
            + "Use this before startPayaraMicroDaemon with useUberJar=true.")
    public String buildPayaraMicroBundle(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Payara Micro version, e.g. '6.2024.4' (empty for plugin default)") String payaraMicroVersion,
            @P("If true, the bundled JAR auto-deploys the project WAR on startup") boolean autoDeployArtifact) {

        // A null result means the path was null, was not a directory, or had no pom.xml; the tool
        // answers with an error string rather than throwing.
        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }

        List<String> args = new ArrayList<>();
        // -B runs Maven in batch mode, so it never waits for interactive input from a process
        // nobody is typing into.
        args.add("-B");
        args.add(PLUGIN + ":bundle");
        // Null or whitespace-only values add no property, which leaves the plugin default in
        // place; the null check comes first, so isBlank is never called on null.
        if (payaraMicroVersion != null && !payaraMicroVersion.isBlank()) {
            args.add("-DpayaraMicroVersion=" + payaraMicroVersion);
        }
        if (autoDeployArtifact) {
            args.add("-DautoDeployArtifact=true");
        }
        // Whatever MavenInvoker.run returns for this argument list is passed straight back to the
        // agent.
        return MavenInvoker.run(root, args.toArray(new String[0]));
    }

    @Tool("Start a Payara Micro instance in DAEMON (background) mode. Wraps "
            + "`mvn payara-micro:start -Ddaemon=true`. Returns when Maven detaches; the Payara Micro "
            + "JVM keeps running. Use stopPayaraMicro to terminate it. If useUberJar=true the "
            + "previously-bundled JAR is launched; otherwise the plugin downloads payara-micro at startup.")
    public String startPayaraMicroDaemon(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("If true, run the previously-bundled Uber JAR from target/") boolean useUberJar,
            @P("If true, auto-deploy the project WAR") boolean deployWar,
            @P("Context root for the deployed app, e.g. '/myapp' (empty for default '/')")
            String contextRoot) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        List<String> args = new ArrayList<>();
        args.add("-B");
        args.add(PLUGIN + ":start");
        // This property is sent on every call; the tool description relies on daemon mode to let
        // this goal return while the Micro JVM keeps running.
        args.add("-Ddaemon=true");
        if (useUberJar) args.add("-DuseUberJar=true");
        if (deployWar)  args.add("-DdeployWar=true");
        if (contextRoot != null && !contextRoot.isBlank()) {
            args.add("-DcontextRoot=" + contextRoot);
        }
        return MavenInvoker.run(root, args.toArray(new String[0]));
    }

    @Tool("Stop a running Payara Micro daemon. Wraps `mvn payara-micro:stop`. Identify the target "
            + "either by processId (most reliable, if known) or by useUberJar=true to stop the "
            + "instance launched from the project's Uber JAR.")
    public String stopPayaraMicro(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Process ID of the running micro instance (empty to use useUberJar)") String processId,
            @P("If true, identify the process by its uber-jar name") boolean useUberJar) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        List<String> args = new ArrayList<>();
        args.add("-B");
        args.add(PLUGIN + ":stop");
        // processId and useUberJar do not exclude each other here: if both are given, both
        // properties are passed on.
        if (processId != null && !processId.isBlank()) {
            args.add("-DprocessId=" + processId);
        }
        if (useUberJar) {
            args.add("-DuseUberJar=true");
        }
        return MavenInvoker.run(root, args.toArray(new String[0]));
    }

    @Tool("Run `mvn payara-micro:dev` with a hard timeout. Dev mode pre-configures auto-deploy, "
            + "live-reload, deploy-WAR, and keep-state. The file watcher and the Micro JVM both "
            + "terminate when the mvn driver is killed at timeoutSeconds - this is intended for "
            + "short verification runs, not persistent dev sessions. For a long-running dev "
            + "session, the user should invoke `mvn payara-micro:dev` from a terminal directly.")
    public String runPayaraMicroDevMode(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("Hard timeout in seconds for the mvn driver (1-3600, default 120)") int timeoutSeconds) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        // Non-positive timeouts fall back to 120 and larger ones are capped at 3600: 0 gives 120,
        // 45 stays 45, and 7200 becomes 3600.
        int timeout = timeoutSeconds <= 0 ? 120 : Math.min(timeoutSeconds, 3600);
        // Only this goal uses runWithTimeout, since dev mode keeps running until the driver is
        // stopped.
        return MavenInvoker.runWithTimeout(root, timeout,
                "-B", PLUGIN + ":dev");
    }

    @Tool("Reload the deployed application on a running Payara Micro daemon without restarting "
            + "the JVM. Wraps `mvn payara-micro:reload`. Useful after source edits - call this once "
            + "you've applied changes via applySourceEdit / bulkReplaceInProject and compiled "
            + "successfully.")
    public String reloadPayaraMicroDeployment(
            @P("Absolute path to the Maven project root") String projectPath,
            @P("If true, use Hot Deploy mode (in-place class redefinition where possible)") boolean hotDeploy,
            @P("Optional comma-separated paths of changed source files for granular reload")
            String sourcesChanged) {

        Path root = projectRoot(projectPath);
        if (root == null) {
            return "error: not a Maven project (no pom.xml): " + projectPath;
        }
        List<String> args = new ArrayList<>();
        args.add("-B");
        args.add(PLUGIN + ":reload");
        if (hotDeploy) args.add("-DhotDeploy=true");
        // sourcesChanged goes through as one property value, commas included, with no splitting or
        // checking of the paths.
        if (sourcesChanged != null && !sourcesChanged.isBlank()) {
            args.add("-DsourcesChanged=" + sourcesChanged);
        }
        return MavenInvoker.run(root, args.toArray(new String[0]));
    }

    private static Path projectRoot(String projectPath) {
        if (projectPath == null) return null;
        Path root = Path.of(projectPath);
        // Both conditions must hold, so a pom.xml that is itself a directory is rejected. The path
        // is returned as given, and a relative path is checked against the process working
        // directory.
        if (Files.isDirectory(root) && Files.isRegularFile(root.resolve("pom.xml"))) {
            return root;
        }
        return null;
    }
}
