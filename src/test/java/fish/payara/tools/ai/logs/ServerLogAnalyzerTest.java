/*
 * Runs ServerLogAnalyzer.summarize on a ten-line log. It checks the tag counts, the grouping of
 * exceptions by class and top stack frame, the ordering by occurrence count, the group limit and
 * the messages for empty input.
 */
package fish.payara.tools.ai.logs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ServerLogAnalyzerTest {

    /**
     * SEVERE and ERROR count as error-level. The two IllegalStateExceptions at A.run differ only
     * in line number and share a group. The untagged last line yields no group, which leaves 3
     * fingerprints.
     */
    private static final String LOG = String.join("\n",
            "[WARNING] slow request",
            "[SEVERE] java.io.UncheckedIOException: disk",
            "\tat com.example.Store.save(Store.java:10)",
            "[SEVERE] java.lang.IllegalStateException: first",
            "\tat com.example.A.run(A.java:1)",
            "[ERROR] java.lang.IllegalStateException: second",
            "\tat com.example.A.run(A.java:7)",
            "[SEVERE] java.lang.IllegalStateException: elsewhere",
            "\tat com.example.B.run(B.java:3)",
            "IOException without a package");

    @Test
    void groupsByExceptionAndTopFrameRankedByCount() {
        String summary = ServerLogAnalyzer.summarize(LOG, 10);
        assertTrue(summary.startsWith("Scanned 10 line(s). 4 error-level, 1 warning-level tags.\nDistinct error fingerprints: 3\n"));
        int first = summary.indexOf("--- java.lang.IllegalStateException @ com.example.A.run (×2) ---");
        assertTrue(first > 0, summary);
        assertTrue(summary.indexOf("--- java.io.UncheckedIOException @ com.example.Store.save (×1)") > first);
        // A group shows the tag line of its latest occurrence.
        assertTrue(summary.contains("last seen: [ERROR] java.lang.IllegalStateException: second"));
        assertTrue(summary.contains("--- java.lang.IllegalStateException @ com.example.B.run (×1)"));
    }

    @Test
    void suppressesGroupsPastTheLimitAndReportsEmptyLogs() {
        // With a limit of 1, only the top group is shown and the other two are reported as
        // suppressed.
        assertTrue(ServerLogAnalyzer.summarize(LOG, 1).endsWith("\n... 2 more group(s) suppressed\n"));
        assertTrue(ServerLogAnalyzer.summarize("[INFO] fine", 5).endsWith("no exceptions matched the analyzer's patterns"));
        assertEquals("no log content", ServerLogAnalyzer.summarize(" ", 5));
    }
}
