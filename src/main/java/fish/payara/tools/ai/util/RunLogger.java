package fish.payara.tools.ai.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a detailed, human-readable log of an AI-agent run.
 * <p>
 * The log is written to {@code payara-ai-agent.log} in the project directory and contains:
 * <ul>
 *   <li>the JSON produced by the Payara Advisor for each EE version</li>
 *   <li>the merged implementation items</li>
 *   <li>tool calls, with their arguments and the tool's return value</li>
 * </ul>
 * Tool results are written in full (not truncated).
 */
public class RunLogger implements Closeable {

    private static final DateTimeFormatter TS_FULL  = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TS_SHORT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * The separator is a box-drawing character, and the file is written as UTF-8 so it stays
     * intact.
     */
    private static final String SEP = "─".repeat(64);

    private final Path        logFile;
    private final PrintWriter out;

    /**
     * CREATE with TRUNCATE_EXISTING means each run replaces the previous log in the same project
     * directory.
     */
    public RunLogger(Path projectDir) throws IOException {
        this.logFile = projectDir.resolve("payara-ai-agent.log");
        this.out = new PrintWriter(
            Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
        out.println("=== Payara AI Agent  " + LocalDateTime.now().format(TS_FULL) + " ===");
        out.println();
        // Every entry is flushed so the log can be read while the run is in progress, and so it
        // keeps its content if the process ends without close.
        out.flush();
    }

    public Path getLogFile() { return logFile; }

    // ── Run structure ──────────────────────────────────────────────────────────

    public void logRound(int round, int max) {
        out.println();
        out.println(SEP);
        out.println("  Round " + round + " / " + max + "   (" + ts() + ")");
        out.println(SEP);
        out.println();
        out.flush();
    }

    // ── Advisor data ───────────────────────────────────────────────────────────

    public void logAdvisorJson(String eeVersion, String json) {
        out.println("[ADVISOR EE" + eeVersion + "]");
        // A null json gets a placeholder line, so the advisor header never stands alone.
        out.println(json != null ? json : "(no JSON - advisor may be pre-2.1 or produced no output)");
        out.println();
        out.flush();
    }

    public void logMergedJson(String json) {
        out.println("[MERGED ITEMS]");
        out.println(json);
        out.println();
        out.flush();
    }

    // ── Tool calls ────────────────────────────────────────────────────────────

    public void logTool(String name, String args, String result) {
        out.println("[TOOL " + ts() + "]  " + name);
        // Null or empty args print no arg lines. A null result prints no ret lines, but an empty
        // result prints one empty "ret  :" line.
        if (args != null && !args.isEmpty()) {
            // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and no blank
            // line is dropped.
            for (String line : args.split("\n", -1)) out.println("  arg  : " + line);
        }
        if (result != null) {
            for (String line : result.split("\n", -1)) out.println("  ret  : " + line);
        }
        out.println();
        out.flush();
    }

    // ── Generic messages ──────────────────────────────────────────────────────

    public void log(String message) {
        out.println("[" + ts() + "]  " + message);
        out.flush();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    private static String ts() { return LocalDateTime.now().format(TS_SHORT); }

    @Override
    public void close() {
        out.println();
        out.println("=== Run ended  " + LocalDateTime.now().format(TS_FULL) + " ===");
        // Closing the writer also closes the underlying file writer. Calls made after this produce
        // no log output.
        out.close();
    }
}
