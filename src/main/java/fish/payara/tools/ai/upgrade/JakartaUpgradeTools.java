package fish.payara.tools.ai.upgrade;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.util.MavenInvoker;
import fish.payara.tools.ai.util.RunLogger;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Upgrade-specific LangChain4j tools for the AI agent. Wraps the Payara Jakarta EE Upgrade
 * Advisor Maven plugin, which scans a Maven project for code patterns that change between
 * Jakarta EE versions and reports them on the console.
 * <p>
 * This class does NOT apply fixes and does NOT parse the advisor report. It runs the plugin and
 * hands the raw console output back to the LLM, which edits the sources with the generic
 * file-editing tools and builds/tests via the standard Maven tools.
 */
public class JakartaUpgradeTools {

    private final RunLogger logger;

    public JakartaUpgradeTools() {
        this(null);
    }

    public JakartaUpgradeTools(RunLogger logger) {
        this.logger = logger;
    }

    @Tool("Run the Payara Jakarta EE Upgrade Advisor (fish.payara.advisor:advisor-maven-plugin) against a Maven project and return its full console output. Version is the plugin version, typically '1.0' for Jakarta EE 8→10 advice, '2.0' for newer targets. Use the output to identify lines that need editing, then apply the changes with the generic ProjectSourceTools (applySourceEdit / bulkReplaceInProject) and verify with compileMavenProject / runMavenTests.")
    public String runJakartaUpgradeAdvisor(
            @P("Absolute path to the Maven project root (the dir containing pom.xml)") String projectPath,
            @P("Advisor plugin version, e.g. '1.0' or '2.0'") String version) {

        Path root = Path.of(projectPath);
        // The directory check runs first, so a missing path gets the "not a directory" message
        // rather than the pom.xml one.
        if (!Files.isDirectory(root)) return "error: not a directory: " + projectPath;
        // Maven is started with this directory as its working directory, so pom.xml has to be
        // right here.
        if (!Files.isRegularFile(root.resolve("pom.xml"))) return "error: no pom.xml in " + projectPath;

        // A null or blank version falls back to 1.0. For example, version "2.0" gives
        // fish.payara.advisor:advisor-maven-plugin:2.0:advise.
        String pluginGoal = "fish.payara.advisor:advisor-maven-plugin:"
                + (version == null || version.isBlank() ? "1.0" : version) + ":advise";
        // -B runs Maven in batch mode, so it never waits on a prompt that no one can answer.
        String result = MavenInvoker.run(root, "-B", pluginGoal);
        // The logger is null when the no-arg constructor is used. The raw version argument is
        // logged, not the defaulted one.
        if (logger != null) logger.logTool("runJakartaUpgradeAdvisor",
            "root=" + projectPath + "\nversion=" + version, result);
        return result;
    }
}
