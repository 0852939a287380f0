package fish.payara.tools.ai.logs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fingerprints exceptions in a Payara / Glassfish server log, groups by exception
 * type (+ top stack frame), and summarises each group with a count, the last
 * matching line and up to 3 stack frames.
 *
 * <p>Heuristics, deliberately simple:
 * <ul>
 *   <li>An exception is recognised when a line contains a fully qualified class name ending in Exception, Error or Throwable.</li>
 *   <li>Following lines starting with whitespace then {@code at } are taken as stack frames.</li>
 *   <li>Level markers ({@code [SEVERE]}, {@code [ERROR]}, {@code [FATAL]}, {@code [WARNING]}) are counted for the summary header.</li>
 *   <li>Groups are keyed by {@code exceptionClass + "@" + topFrame} so identical exceptions thrown from different call sites stay distinct, and are ranked by count.</li>
 * </ul>
 */
public final class ServerLogAnalyzer {

    /**
     * Needs at least one lowercase package segment, so a bare "IOException" is not matched; only
     * the first match on a line is used.
     */
    private static final Pattern EXCEPTION = Pattern.compile(
            "((?:[a-z][a-z0-9_]*\\.)+[A-Z][A-Za-z0-9_$]*(?:Exception|Error|Throwable))");
    /**
     * Captures the qualified method without "(File.java:NN)", so the same method at different line
     * numbers shares a fingerprint.
     */
    private static final Pattern STACK_FRAME = Pattern.compile("^\\s+at\\s+([\\w.$]+\\.[\\w$<>]+)");
    private static final Pattern LEVEL_TAG = Pattern.compile("\\[(SEVERE|ERROR|FATAL|WARNING)]");

    private ServerLogAnalyzer() {}

    public static String summarize(String log, int maxGroups) {
        if (log == null || log.isBlank()) return "no log content";
        // Splits on both LF and CRLF line endings.
        String[] lines = log.split("\\r?\\n");
        Map<String, Group> groups = new LinkedHashMap<>();
        int errorLines = 0;
        int warnLines = 0;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            Matcher level = LEVEL_TAG.matcher(line);
            // Only the first level tag on a line counts; any tag other than WARNING counts as
            // error-level.
            if (level.find()) {
                if ("WARNING".equals(level.group(1))) warnLines++;
                else errorLines++;
            }

            Matcher ex = EXCEPTION.matcher(line);
            if (!ex.find()) continue;
            String exClass = ex.group(1);

            // Find stack frames immediately following - bounded to keep this fast
            // even on multi-megabyte logs.
            List<String> frames = collectFrames(lines, i + 1);
            String fingerprint = exClass + (frames.isEmpty() ? "" : "@" + frames.get(0));
            // A group keeps the frames of its first occurrence; later matches only bump the count
            // and replace the sample line.
            Group g = groups.computeIfAbsent(fingerprint, k -> new Group(exClass, frames, line));
            g.count++;
            g.lastSample = line;
        }

        if (groups.isEmpty()) {
            return summaryHeader(lines.length, errorLines, warnLines)
                    + "no exceptions matched the analyzer's patterns";
        }

        List<Group> sorted = new ArrayList<>(groups.values());
        // The sort is stable, so groups with equal counts stay in first-seen order from the
        // LinkedHashMap.
        sorted.sort(Comparator.comparingInt((Group g) -> g.count).reversed());

        StringBuilder sb = new StringBuilder(summaryHeader(lines.length, errorLines, warnLines));
        sb.append("Distinct error fingerprints: ").append(groups.size()).append('\n');

        int shown = 0;
        for (Group g : sorted) {
            // shown is incremented before this check, so with 7 groups and maxGroups 5, shown is 6
            // here and 7 - 6 + 1 = 2 groups are reported suppressed. A maxGroups of 0 or less
            // shows none.
            if (shown++ >= maxGroups) {
                sb.append("\n... ").append(sorted.size() - shown + 1).append(" more group(s) suppressed\n");
                break;
            }
            sb.append("\n--- ").append(g.exClass);
            if (!g.frames.isEmpty()) sb.append(" @ ").append(g.frames.get(0));
            sb.append(" (×").append(g.count).append(") ---\n");
            for (String f : g.frames) sb.append("  at ").append(f).append('\n');
            sb.append("  last seen: ").append(truncate(g.lastSample)).append('\n');
        }
        return sb.toString();
    }

    private static String summaryHeader(int total, int errs, int warns) {
        return "Scanned " + total + " line(s). " + errs + " error-level, " + warns + " warning-level tags.\n";
    }

    private static List<String> collectFrames(String[] lines, int from) {
        List<String> frames = new ArrayList<>(3);
        // Looks at most 25 lines ahead and keeps up to 3 frames; non-frame lines inside that
        // window are skipped rather than ending the search.
        int end = Math.min(from + 25, lines.length);
        for (int j = from; j < end && frames.size() < 3; j++) {
            Matcher m = STACK_FRAME.matcher(lines[j]);
            if (m.find()) frames.add(m.group(1));
        }
        return frames;
    }

    private static String truncate(String s) {
        // Lines longer than 200 characters are cut to 200 and given a trailing "…".
        return s == null ? "" : (s.length() <= 200 ? s : s.substring(0, 200) + "…");
    }

    private static final class Group {
        final String exClass;
        final List<String> frames;
        String lastSample;
        int count;

        Group(String exClass, List<String> frames, String firstSample) {
            this.exClass = exClass;
            this.frames = frames;
            this.lastSample = firstSample;
        }
    }
}
