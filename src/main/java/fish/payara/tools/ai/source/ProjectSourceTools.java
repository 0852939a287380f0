/*
 * Exposes file-system and Maven operations as LangChain4j tools that an agent calls to inspect a
 * project and edit it: listing, reading and searching files, adding imports, replacing text in one
 * file or across many, overwriting whole files, and compiling or testing. Each tool except
 * getProjectContext runs its body through traceTool, which mirrors the arguments and result into
 * the optional RunLogger. Most failures come back as "error: ..." strings rather than exceptions,
 * so the agent can read them and retry. Every writing tool builds its new content first and then
 * calls confirmChange, which in interactive mode prompts on the console and keeps accept-all and
 * abort flags that apply to all later edits on this instance. Paths are taken as given by Path.of,
 * so relative ones resolve against the process working directory.
 */
package fish.payara.tools.ai.source;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.util.MavenInvoker;
import fish.payara.tools.ai.util.RunLogger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tools agents use to read project source and make targeted edits.
 *
 * <p>When an optional {@link RunLogger} is supplied, every tool invocation is
 * recorded with its arguments and return value into the current run log —
 * giving downstream readers exact visibility into what the agent actually read
 * and wrote.
 */
public class ProjectSourceTools {

    /**
     * When false, confirmChange accepts every change without printing anything.
     */
    private final boolean interactive;
    /**
     * May be null; traceTool then skips logging but still runs the tool body.
     */
    private final RunLogger logger;
    /** Tripped the first time the user answers "q(uit)" at any confirmation
     *  prompt. Once set, every subsequent confirmation is rejected without
     *  prompting again. */
    private final java.util.concurrent.atomic.AtomicBoolean aborted =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    public ProjectSourceTools() {
        // Non-interactive and unlogged: edits are written without prompting and nothing is
        // recorded.
        this(false, null);
    }

    /** @param interactive true → prompt the user before persisting each edit. */
    public ProjectSourceTools(boolean interactive) {
        this(interactive, null);
    }

    /** @param interactive true → prompt the user before persisting each edit.
     *  @param logger optional run logger; may be {@code null}. */
    public ProjectSourceTools(boolean interactive, RunLogger logger) {
        this.interactive = interactive;
        this.logger      = logger;
    }

    /**
     * True once the user has answered "q(uit)" at any confirmation prompt.
     */
    public boolean isAborted() {
        // The flag is only ever set, never cleared, so an instance stays aborted for the rest of
        // its life once the user quits.
        return aborted.get();
    }

    /**
     * Run a tool body and mirror the invocation, with its result or error,
     * into the run log. Exceptions are rethrown after logging.
     */
    private String traceTool(String name, String args, Callable<String> body) {
        // Tool bodies here mostly catch their own IOExceptions and return error strings, so those
        // reach the log as ordinary results; only exceptions that escape the body are logged with
        // the ERROR prefix.
        try {
            String result = body.call();
            if (logger != null) logger.logTool(name, args, result);
            return result;
        } catch (Exception e) {
            String err = "ERROR: " + e.getMessage();
            if (logger != null) logger.logTool(name, args, err);
            // Runtime exceptions keep their type for the caller; checked ones are wrapped because
            // Callable.call may throw any Exception while this method declares none.
            if (e instanceof RuntimeException r) throw r;
            throw new RuntimeException(e);
        }
    }

    /** Shorten a potentially long string to keep the log readable. */
    private static String preview(String s) {
        if (s == null) return "<null>";
        // Newlines become spaces so a preview fits on one log line; the reported length is that of
        // the original string, which this replacement does not change. Example: a 100-character
        // text yields len=100 and its first 77 characters followed by three dots, 80 visible
        // characters in all.
        String oneLine = s.replace('\n', ' ').replace('\r', ' ');
        if (oneLine.length() > 80) {
            return "len=" + s.length() + " \"" + oneLine.substring(0, 77) + "...\"";
        }
        return "len=" + s.length() + " \"" + oneLine + "\"";
    }

    /**
     * Reads only JVM system properties and is not routed through traceTool, so its calls leave no
     * entry in the run log.
     */
    @Tool("Return Maven project details injected by the Maven plugin: groupId, artifactId, Java source directory, and display name. The project root path is already provided in the system prompt — call this only when you also need groupId, artifactId, or source directory.")
    public String getProjectContext() {
        String root = System.getProperty("payara.ai.project.root");
        // Without a project root none of the other properties is consulted, even if set.
        if (root == null || root.isBlank()) {
            return "No Maven project context available. Ask the user for the project root path.";
        }
        StringBuilder sb = new StringBuilder();
        String groupId = System.getProperty("payara.ai.project.groupId");
        if (groupId != null && !groupId.isBlank())
            sb.append("project.groupId=").append(groupId).append("\n");
        String artifactId = System.getProperty("payara.ai.project.artifactId");
        if (artifactId != null && !artifactId.isBlank())
            sb.append("project.artifactId=").append(artifactId).append("\n");
        String sourceDir = System.getProperty("payara.ai.project.sourceDir");
        if (sourceDir != null && !sourceDir.isBlank())
            sb.append("project.sourceDir=").append(sourceDir).append("\n");
        String name = System.getProperty("payara.ai.project.displayName");
        if (name != null && !name.isBlank())
            sb.append("project.displayName=").append(name).append("\n");
        // The root itself is echoed only when none of the four optional properties is set;
        // otherwise the output lists just the ones present, one key=value per line, with the
        // trailing newline stripped.
        return sb.isEmpty() ? "project.root=" + root + " (no further details available)" : sb.toString().stripTrailing();
    }

    @Tool("List source files under a Maven project root matching a glob pattern (e.g. '**/*.java', 'src/main/webapp/**/*.xml'). Returns at most 200 paths.")
    public String listProjectSourceFiles(
            @P("Absolute path to the project root") String projectPath,
            @P("Glob pattern relative to the project root") String glob) {
        return traceTool("listProjectSourceFiles", "root=" + projectPath + "\nglob=" + glob, () -> {
            java.nio.file.Path root = java.nio.file.Path.of(projectPath);
            if (!java.nio.file.Files.isDirectory(root)) return "error: not a directory: " + projectPath;
            // A null or blank glob falls back to Java files. Matching is against the path relative
            // to root, so with the default a file directly in the root, such as Foo.java, does not
            // match: the pattern needs at least one slash.
            String g = glob == null || glob.isBlank() ? "**/*.java" : glob;
            java.nio.file.PathMatcher m = java.nio.file.FileSystems.getDefault()
                    .getPathMatcher("glob:" + g);
            List<String> hits = new ArrayList<>();
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(root)) {
                // Files.walk does not follow symbolic links by default. The 200 cap is applied in
                // walk order before sorting, so in a larger tree the result is the first 200 files
                // found, then sorted, not the alphabetically first 200.
                s.filter(java.nio.file.Files::isRegularFile)
                        .filter(p -> m.matches(root.relativize(p)))
                        .limit(200)
                        .forEach(p -> hits.add(root.relativize(p).toString()));
            } catch (java.io.IOException e) {
                // Walk failures become an error string rather than an exception, so the agent sees
                // them as a normal reply.
                return "error walking " + root + ": " + e.getMessage();
            }
            if (hits.isEmpty()) return "no files matched '" + g + "' under " + projectPath;
            java.util.Collections.sort(hits);
            return String.join("\n", hits);
        });
    }

    @Tool("Read a source file and return its content with line numbers prepended. Refuses to read files larger than 200 KB.")
    public String readSourceFile(
            @P("Absolute or project-relative file path") String filePath) {
        return traceTool("readSourceFile", "path=" + filePath, () -> {
            java.nio.file.Path p = java.nio.file.Path.of(filePath);
            if (!java.nio.file.Files.isRegularFile(p)) return "error: not a file: " + filePath;
            try {
                long size = java.nio.file.Files.size(p);
                // The limit is on the byte size reported by the file system, checked before
                // anything is read.
                if (size > 200_000) {
                    return "error: file too large (" + size + " bytes, max 200 KB). Use readSourceFileRange or split the work.";
                }
                String body = java.nio.file.Files.readString(p, StandardCharsets.UTF_8);
                // The -1 limit keeps trailing empty strings, so a file ending in a newline shows
                // one extra empty numbered line; both \n and \r\n count as breaks.
                String[] lines = body.split("\\r?\\n", -1);
                StringBuilder sb = new StringBuilder();
                int width = String.valueOf(lines.length).length();
                for (int i = 0; i < lines.length; i++) {
                    sb.append(String.format("%" + width + "d  ", i + 1)).append(lines[i]).append('\n');
                }
                return sb.toString();
            } catch (java.io.IOException e) {
                return "error reading " + filePath + ": " + e.getMessage();
            }
        });
    }

    @Tool("Read a specific line range from a source file (1-indexed, inclusive). Use this to pull just the lines near a known reference (e.g. a stack frame, an advisor's 'Line of code: N') instead of the whole file.")
    public String readSourceFileRange(
            @P("Absolute or project-relative file path") String filePath,
            @P("First line, 1-indexed inclusive") int startLine,
            @P("Last line, 1-indexed inclusive") int endLine) {
        return traceTool("readSourceFileRange", "path=" + filePath + "\nlines=" + startLine + "-" + endLine, () -> {
            java.nio.file.Path p = java.nio.file.Path.of(filePath);
            if (!java.nio.file.Files.isRegularFile(p)) return "error: not a file: " + filePath;
            // Rejects a start below 1 or an end before the start; an end past the file is allowed
            // and clamped below.
            if (startLine < 1 || endLine < startLine) return "error: invalid range " + startLine + "-" + endLine;
            try {
                long size = java.nio.file.Files.size(p);
                if (size > 1_000_000) return "error: file too large (" + size + " bytes, max 1 MB).";
                String[] lines = java.nio.file.Files.readString(p, StandardCharsets.UTF_8).split("\\r?\\n", -1);
                int last = Math.min(endLine, lines.length);
                int first = Math.min(startLine, lines.length);
                // Whenever the loop runs, first equals startLine, because the only case where the
                // min changes it returns here; a start past the end is an error rather than an
                // empty result.
                if (startLine > lines.length) return "error: startLine " + startLine + " exceeds file length (" + lines.length + ")";
                StringBuilder sb = new StringBuilder();
                int width = String.valueOf(last).length();
                for (int i = first; i <= last; i++) {
                    // The array is 0-based while i is the 1-based line number, hence i - 1.
                    sb.append(String.format("%" + width + "d  ", i)).append(lines[i - 1]).append('\n');
                }
                return sb.toString();
            } catch (java.io.IOException e) {
                return "error reading " + filePath + ": " + e.getMessage();
            }
        });
    }

    @Tool("Search for a substring or Java regex in project source files matching a glob. Returns up to 200 matching lines as `relative/path:line: content`. Use this for discovery before bulkReplaceInProject, or to track down which file an error originates from.")
    public String searchInProject(
            @P("Absolute path to the project root") String projectPath,
            @P("Substring or Java regex pattern") String pattern,
            @P("Glob, e.g. '**/*.java' or 'src/main/webapp/**/*.xml'") String glob) {
        return traceTool("searchInProject", "root=" + projectPath + "\npattern=" + pattern + "\nglob=" + glob, () -> {
            java.nio.file.Path root = java.nio.file.Path.of(projectPath);
            if (!java.nio.file.Files.isDirectory(root)) return "error: not a directory: " + projectPath;
            // A blank pattern would match every line, so it is refused.
            if (pattern == null || pattern.isBlank()) return "error: empty pattern";
            String g = glob == null || glob.isBlank() ? "**/*.java" : glob;
            java.nio.file.PathMatcher m = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + g);
            java.util.regex.Pattern re;
            // Any valid regex is used as a regex, so characters like '.' in a plain substring take
            // their regex meaning; only a pattern that fails to compile, such as "foo(", is
            // searched literally through Pattern.quote.
            try { re = java.util.regex.Pattern.compile(pattern); }
            catch (java.util.regex.PatternSyntaxException ex) {
                re = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(pattern));
            }
            StringBuilder out = new StringBuilder();
            int hits = 0;
            try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(root)) {
                // The stream is iterated with a for loop rather than forEach so the body can
                // continue, return early and let the checked IOException from Files.size escape to
                // the catch below.
                for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) s
                        .filter(java.nio.file.Files::isRegularFile)
                        .filter(p -> m.matches(root.relativize(p)))::iterator) {
                    // Files over 1 MB are skipped silently, so a match inside one is never
                    // reported.
                    if (java.nio.file.Files.size(file) > 1_000_000) continue;
                    int lineNo = 0;
                    String text;
                    // A file that is not UTF-8 is skipped rather than ending the whole search.
                    try { text = java.nio.file.Files.readString(file, StandardCharsets.UTF_8); }
                    catch (java.nio.charset.MalformedInputException ex) { continue; }
                    // Line numbers are 1-based and split the same way as in readSourceFile, so a
                    // hit's number can be passed straight to readSourceFileRange.
                    for (String line : text.split("\\r?\\n", -1)) {
                        lineNo++;
                        if (re.matcher(line).find()) {
                            out.append(root.relativize(file)).append(':').append(lineNo).append(": ").append(line).append('\n');
                            // Returning at the 200th hit stops the walk at once, and the
                            // try-with-resources still closes the stream; the count prefix is then
                            // exactly 200.
                            if (++hits >= 200) {
                                out.append("\n... output capped at 200 hits\n");
                                return hits + " hit(s):\n" + out;
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                // Any other read or walk failure abandons the search and discards the hits
                // gathered so far.
                return "error walking " + root + ": " + e.getMessage();
            }
            return hits == 0 ? "no matches for: " + pattern : hits + " hit(s):\n" + out;
        });
    }

    @Tool("Add a single import to a Java source file. Skips if already present. Automatically replaces a conflicting import for the same simple class name. Inserts the new import in alphabetical order within the existing import block. Always use this tool - never applySourceEdit - when adding imports.")
    public String addImport(
            @P("Absolute or project-relative file path") String filePath,
            @P("Fully-qualified class name, e.g. 'jakarta.inject.Named'") String fqcn) {
        return traceTool("addImport", "path=" + filePath + "\nfqcn=" + fqcn, () -> {
            java.nio.file.Path p = java.nio.file.Path.of(filePath);
            if (!java.nio.file.Files.isRegularFile(p)) return "error: not a file: " + filePath;
            if (fqcn == null || fqcn.isBlank()) {
                return "error: the fqcn argument was null or empty. Re-issue addImport with the fully-qualified class name to import, e.g. 'jakarta.inject.Named'.";
            }
            // Surrounding whitespace in the argument is dropped before it is used in the statement
            // and in the simple-name lookup.
            String cleanFqcn = fqcn.strip();
            String importStatement = "import " + cleanFqcn + ";";
            // Extract simple class name to detect conflicts (e.g. java.rmi.Naming vs javax.naming.Naming)
            String simpleName = cleanFqcn.contains(".")
                    ? cleanFqcn.substring(cleanFqcn.lastIndexOf('.') + 1)
                    : cleanFqcn;
            try {
                String body = java.nio.file.Files.readString(p, StandardCharsets.UTF_8);

                // Already present with the same FQCN — no-op
                if (body.contains(importStatement)) {
                    // The check is a plain substring test over the whole file, so the same
                    // statement inside a comment or string literal also counts as already present.
                    return "ok: " + cleanFqcn + " already imported in " + filePath;
                }

                // One CRLF anywhere makes the whole rewritten file use CRLF, since every line is
                // rejoined with this single separator.
                String nl = body.contains("\r\n") ? "\r\n" : "\n";
                // Splitting with -1 keeps a trailing empty element, so joining back restores a
                // final line break; the copy is mutable because lines are removed and inserted
                // below.
                List<String> lines = new ArrayList<>(java.util.Arrays.asList(body.split("\\r?\\n", -1)));

                // Find the package line and any conflicting import for the same simple name.
                int packageIdx = -1;
                int conflictIdx = -1;
                String replacedFqcn = null;
                // One pass records the package line and the last import ending in the same simple
                // name, which includes a static import of a member with that name; if several
                // match, only the last is replaced. Example: adding javax.naming.Naming while
                // java.rmi.Naming is imported marks that line for removal.
                for (int i = 0; i < lines.size(); i++) {
                    String t = lines.get(i).stripLeading();
                    if (t.startsWith("package ")) {
                        packageIdx = i;
                    } else if (t.startsWith("import ") && t.endsWith("." + simpleName + ";")) {
                        replacedFqcn = t.substring("import ".length(), t.length() - 1);
                        conflictIdx  = i;
                    }
                }

                // Remove conflicting import before alphabetical scan so indices don't shift.
                if (conflictIdx >= 0) lines.remove(conflictIdx);

                // Find the import block boundaries (after possible conflict removal).
                int firstImportIdx = -1;
                int lastImportIdx  = -1;
                // Blank or other lines between the first and last import fall inside the block
                // range but are skipped by the comparison below.
                for (int i = 0; i < lines.size(); i++) {
                    String t = lines.get(i).stripLeading();
                    if (t.startsWith("import ")) {
                        if (firstImportIdx < 0) firstImportIdx = i;
                        lastImportIdx = i;
                    }
                }

                // Find the correct alphabetical insertion point within the block.
                int insertIdx;
                if (firstImportIdx >= 0) {
                    insertIdx = lastImportIdx + 1; // default: append after last import
                    // The comparison is plain String order of whole statements, so uppercase sorts
                    // before lowercase and "import static" lines sort among packages starting with
                    // s. Example: with import a.A and import c.C present, adding b.B inserts
                    // before c.C; if no line compares greater, the default after the last import
                    // holds.
                    for (int i = firstImportIdx; i <= lastImportIdx; i++) {
                        String t = lines.get(i).stripLeading();
                        // Only compare with import lines
                        if (t.startsWith("import ") && importStatement.compareTo(t) < 0) {
                            insertIdx = i;
                            break;
                        }
                    }
                } else {
                    // No existing imports — insert directly after the package declaration.
                    insertIdx = packageIdx >= 0 ? packageIdx + 1 : 0;
                }

                // The inserted line has no indentation even if the neighbouring imports are
                // indented.
                lines.add(insertIdx, importStatement);

                boolean hadTrailingNewline = body.endsWith("\n") || body.endsWith("\r\n");
                String result = String.join(nl, lines);
                // Because the -1 split keeps the empty last element, the join normally ends with
                // nl already; this only appends one when it does not.
                if (hadTrailingNewline && !result.endsWith(nl)) result = result + nl;

                // The prompt shows only the import lines touched, not the whole file.
                String diffDisplay = (replacedFqcn != null ? "  - import " + replacedFqcn + ";\n" : "")
                        + "  + " + importStatement;
                if (!confirmChange(filePath, diffDisplay)) {
                    return "skipped: user rejected import change in " + filePath;
                }
                // The file is written once, after confirmation, so a rejection leaves it
                // untouched.
                java.nio.file.Files.writeString(p, result, StandardCharsets.UTF_8);
                String msg = "ok: added '" + importStatement + "' to " + filePath;
                if (replacedFqcn != null) msg += " (replaced conflicting import '" + replacedFqcn + "')";
                return msg;
            } catch (java.io.IOException e) {
                return "error writing " + filePath + ": " + e.getMessage();
            }
        });
    }

    @Tool("Overwrite a source file completely with new content. Use this for whole-file rewrites: pass the complete corrected file as 'content'. Parent directories are created if they don't exist. Returns a brief confirmation on success.")
    public String writeSourceFile(
            @P("Absolute or project-relative file path") String filePath,
            @P("Complete new file content") String content) {
        return traceTool("writeSourceFile", "path=" + filePath, () -> {
            java.nio.file.Path p = java.nio.file.Path.of(filePath);
            // A null content argument writes an empty file rather than failing.
            String body = content == null ? "" : content;
            try {
                if (p.getParent() != null) java.nio.file.Files.createDirectories(p.getParent());
                // A missing file is diffed against empty text, so the prompt shows a single bare "
                // - " line followed by every new line.
                String oldBody = java.nio.file.Files.exists(p)
                        ? java.nio.file.Files.readString(p, StandardCharsets.UTF_8) : "";
                if (!confirmChange(filePath, renderDiff(oldBody, body))) {
                    return "skipped: user rejected write to " + filePath;
                }
                // No uniqueness, import or duplicate-comment handling applies here, unlike
                // applySourceEdit; the content is written as given.
                java.nio.file.Files.writeString(p, body, StandardCharsets.UTF_8);
                return "ok: wrote " + filePath + " (" + body.length() + " bytes)";
            } catch (java.io.IOException e) {
                return "error writing " + filePath + ": " + e.getMessage();
            }
        });
    }

    @Tool("Make a targeted text replacement in a single source file. If oldText is empty and the file does not yet exist, the file is created with newText as its content (use this for creating new files such as beans.xml). Otherwise oldText must appear EXACTLY ONCE - the tool refuses if it's absent or ambiguous, so include enough surrounding context to make the match unique. Returns a brief confirmation on success.")
    public String applySourceEdit(
            @P("Absolute or project-relative file path") String filePath,
            @P("Exact text to find (must match once); empty string to create a new file") String oldText,
            @P("Replacement text (or full content when creating a new file)") String newText) {
        return traceTool("applySourceEdit", "path=" + filePath + "\nold=" + preview(oldText) + "\nnew=" + preview(newText), () -> {
            java.nio.file.Path p = java.nio.file.Path.of(filePath);
            // Nulls become empty strings for the create branch; the replace branch still checks
            // newText itself for null below.
            String o = oldText == null ? "" : oldText;
            String n = newText == null ? "" : newText;
            // Empty oldText selects creation: an existing non-empty file is refused so this branch
            // cannot overwrite content, while a missing or zero-length file is written with
            // newText.
            if (o.isEmpty()) {
                if (java.nio.file.Files.exists(p) && java.nio.file.Files.size(p) != 0) {
                    return "error: the oldText argument was null or empty. Your tool call did not include the 'oldText' parameter (the exact text currently in the file to replace). Re-issue applySourceEdit with all three arguments populated: filePath, oldText (non-empty), newText. Read the file first with readSourceFile to get the exact current text if needed.";
                }
                try {
                    if (p.getParent() != null) java.nio.file.Files.createDirectories(p.getParent());
                    // Creation skips the duplicate-comment collapse and the import checks that
                    // replacements go through.
                    if (!confirmChange(filePath, "  + (new file)\n" + n)) {
                        return "skipped: user rejected creation of " + filePath;
                    }
                    java.nio.file.Files.writeString(p, n, StandardCharsets.UTF_8);
                    return "ok: created " + filePath + " (" + n.length() + " bytes)";
                } catch (java.io.IOException e) {
                    return "error creating " + filePath + ": " + e.getMessage();
                }
            }
            if (!java.nio.file.Files.isRegularFile(p)) return "error: not a file: " + filePath;
            // Checks the raw argument rather than n, so a deletion must be requested with an
            // explicit empty string.
            if (newText == null) {
                return "error: the newText argument was null. Pass an empty string \"\" if you want to delete the matched text, or the replacement text otherwise.";
            }
            try {
                String body = java.nio.file.Files.readString(p, StandardCharsets.UTF_8);
                int first = body.indexOf(o);
                if (first < 0) return "error: oldText not found in " + filePath;
                // Searching again from first + 1 also catches overlapping matches. Example:
                // oldText "aa" in "aaa" is found at 0 and again at 1, so the edit is refused as
                // ambiguous.
                int second = body.indexOf(o, first + 1);
                if (second >= 0) {
                    return "error: oldText appears more than once in " + filePath + " - include more surrounding context to make it unique";
                }
                // Only the new text is collapsed, so the file's other comments and the diff stay true.
                n = collapseDuplicateInlineComments(n);
                // Splices around the single match by index, so the text before and after it is
                // kept character for character.
                String updated = body.substring(0, first) + n + body.substring(first + o.length());
                // Every line of the resulting file is checked, not only the replaced span, so the
                // edit is refused while any import line anywhere fails the pattern.
                for (String line : updated.split("\\r?\\n", -1)) {
                    String t = line.stripLeading();
                    // The pattern allows an optional static, dotted word characters, an optional
                    // .* and trailing whitespace after the semicolon. Example: "import
                    // java.util.*;" passes, while "import java.util.List; // old" fails on the
                    // trailing comment.
                    if (t.startsWith("import ") &&
                            !t.matches("import\\s+(static\\s+)?[\\w]+(?:\\.[\\w]+)*(?:\\.\\*)?;\\s*")) {
                        return "error: edit would produce a malformed import line: [" + t.stripTrailing() + "]"
                                + " - correct newText so import lines follow 'import fully.qualified.Name;' with no extra tokens or comments";
                    }
                    // Catches both "// import a.B;" and "//import a.B;", since whitespace after
                    // the slashes is stripped before the test.
                    if (t.startsWith("//") && t.substring(2).stripLeading().startsWith("import ")) {
                        return "error: edit would comment out an import line: [" + t.stripTrailing() + "]"
                                + " - remove obsolete imports entirely (set newText to empty string or omit the line) instead of commenting them out";
                    }
                }
                // The prompt shows oldText against the collapsed replacement, not the whole file.
                if (!confirmChange(filePath, renderDiff(o, n))) {
                    return "skipped: user rejected change to " + filePath;
                }
                java.nio.file.Files.writeString(p, updated, StandardCharsets.UTF_8);
                return "ok: " + filePath + " - replaced " + o.length() + " bytes with " + n.length() + " bytes";
            } catch (java.io.IOException e) {
                return "error writing " + filePath + ": " + e.getMessage();
            }
        });
    }

    @Tool("Replace ALL occurrences of oldText with newText across every file in the project matching the glob. Pass dryRun=true to preview per-file counts without writing. Best for sweeps like a package rename or a deprecated-API replacement. For ambiguous single-file edits use applySourceEdit instead.")
    public String bulkReplaceInProject(
            @P("Absolute path to the project root") String projectPath,
            @P("Exact text to find (matched literally, case-sensitive)") String oldText,
            @P("Replacement text") String newText,
            @P("Glob, e.g. '**/*.java'") String glob,
            @P("If true, return counts without writing") boolean dryRun) {
        // Both texts are shortened with preview for the log because they can be long.
        String abbrev = "root=" + projectPath + "\nglob=" + glob + "\ndryRun=" + dryRun
                + "\nold=" + preview(oldText) + "\nnew=" + preview(newText);
        return traceTool("bulkReplaceInProject", abbrev, () -> {
        java.nio.file.Path root = java.nio.file.Path.of(projectPath);
        if (!java.nio.file.Files.isDirectory(root)) return "error: not a directory: " + projectPath;
        // Empty oldText is refused; countOccurrences below needs a non-empty needle to advance.
        if (oldText == null || oldText.isEmpty()) {
            return "error: the oldText argument was null or empty. Re-issue bulkReplaceInProject with all five arguments populated: projectPath, oldText (non-empty), newText, glob, dryRun.";
        }
        String n = newText == null ? "" : newText;
        String g = glob == null || glob.isBlank() ? "**/*.java" : glob;
        java.nio.file.PathMatcher m = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + g);

        List<java.nio.file.Path> affectedFiles = new ArrayList<>();
        List<String> affectedBodies = new ArrayList<>();
        int totalReplacements = 0;
        StringBuilder detail = new StringBuilder();

        // This first pass only reads and counts; nothing is written until every matching file has
        // been scanned and the change confirmed. A read failure, including a file that is not
        // valid UTF-8, ends the whole operation with an error and writes nothing.
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(root)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) s
                    .filter(java.nio.file.Files::isRegularFile)
                    .filter(p -> m.matches(root.relativize(p)))::iterator) {
                // Files over 1 MB are skipped silently, as in searchInProject.
                if (java.nio.file.Files.size(file) > 1_000_000) continue;
                String body = java.nio.file.Files.readString(file, StandardCharsets.UTF_8);
                int count = countOccurrences(body, oldText);
                if (count == 0) continue;
                // Paths and bodies go into two index-aligned lists, so the write pass reuses
                // exactly the text that was counted and previewed.
                affectedFiles.add(file);
                affectedBodies.add(body);
                totalReplacements += count;
                detail.append("  ").append(root.relativize(file)).append("  (").append(count).append(" replacement(s))\n");
            }
        } catch (java.io.IOException e) {
            return "error walking " + root + ": " + e.getMessage();
        }

        if (totalReplacements == 0) return "no occurrences of oldText found";
        // A dry run returns before any prompt, so it behaves the same in interactive mode and
        // never trips the abort flag.
        if (dryRun) {
            return "DRY RUN — " + totalReplacements + " replacement(s) across "
                    + affectedFiles.size() + " file(s):\n" + detail;
        }

        // One confirmation covers every affected file; a rejection writes none of them.
        String bulkDiff = "  - " + oldText + "\n  + " + n + "\n\nAffected files:\n" + detail;
        if (!confirmChange("bulk replace across project", bulkDiff)) {
            return "skipped: user rejected bulk replace";
        }

        try {
            // If a write fails partway, files earlier in the list keep their new content and the
            // rest stay unchanged.
            for (int i = 0; i < affectedFiles.size(); i++) {
                // String.replace substitutes non-overlapping matches left to right, the same way
                // countOccurrences counts, so the reported total equals what is replaced.
                String updated = affectedBodies.get(i).replace(oldText, n);
                java.nio.file.Files.writeString(affectedFiles.get(i), updated, StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            return "error writing files: " + e.getMessage();
        }
        return "applied — " + totalReplacements + " replacement(s) across "
                + affectedFiles.size() + " file(s):\n" + detail;
        });
    }

    @Tool("Run `mvn -q compile` on a Maven project and return the output. Use this to verify source edits compile cleanly.")
    public String compileMavenProject(@P("Absolute path to the Maven project root") String projectPath) {
        return traceTool("compileMavenProject", "root=" + projectPath, () -> {
            java.nio.file.Path root = java.nio.file.Path.of(projectPath);
            if (!java.nio.file.Files.isDirectory(root)) return "error: not a directory: " + projectPath;
            // Delegates to MavenInvoker with the quiet flag and the compile phase and returns its
            // result as the tool output.
            return MavenInvoker.run(root, "-q", "compile");
        });
    }

    @Tool("Run `mvn -q test` against a Maven project and return the output. Use after a batch of edits to catch behavioural regressions that compile success alone misses.")
    public String runMavenTests(@P("Absolute path to the Maven project root") String projectPath) {
        return traceTool("runMavenTests", "root=" + projectPath, () -> {
            java.nio.file.Path root = java.nio.file.Path.of(projectPath);
            if (!java.nio.file.Files.isDirectory(root)) return "error: not a directory: " + projectPath;
            // Same flow as compileMavenProject, but with the test phase.
            return MavenInvoker.run(root, "-q", "test");
        });
    }

    // ── Diff / confirmation helpers ──────────────────────────────────────────────

    /**
     * Collapse consecutive duplicate inline comments. Matches two or more
     * identical {@code //}-style comments that are separated only by
     * whitespace and keeps only the first.
     */
    private static final java.util.regex.Pattern DUPLICATE_COMMENT =
            java.util.regex.Pattern.compile("(//[^\r\n]+)(?:\\s+\\1)+");

    /**
     * The capture runs greedily to the end of the line and the backreference must repeat it
     * exactly, with \s+ spanning the line break and the next line's indentation. Example: "//
     * init" on two consecutive lines collapses to one "// init", and the second line's indentation
     * goes with it.
     */
    private static String collapseDuplicateInlineComments(String source) {
        return DUPLICATE_COMMENT.matcher(source).replaceAll("$1");
    }

    /** In non-interactive mode, or after the user chose 'a', always accepts.
     *  In interactive mode prints the diff and asks Y/n/a/q. Once the user
     *  answers 'q', the abort flag is tripped and every subsequent call
     *  returns false without prompting. */
    private boolean confirmChange(String filePath, String diff) {
        // Accept-all is checked before abort, so whichever of "a" or "q" is answered first decides
        // every later call; after "q", each call returns false below without printing.
        if (!interactive || acceptAll.get()) return true;
        if (aborted.get()) return false;
        System.out.println();
        System.out.println("=== " + filePath + " ===");
        System.out.println(diff);
        System.out.print("Accept? [Y/n/a(ccept all)/q(uit)]: ");
        System.out.flush();
        try {
            java.io.Console cons = System.console();
            String line;
            // The console is preferred; when there is none, one reader on System.in is created
            // lazily and kept, because a fresh BufferedReader per prompt could buffer ahead and
            // lose the next answer.
            if (cons != null) {
                line = cons.readLine();
            } else {
                if (stdinReader == null) {
                    stdinReader = new java.io.BufferedReader(new java.io.InputStreamReader(
                            System.in, java.nio.charset.StandardCharsets.UTF_8));
                }
                line = stdinReader.readLine();
            }
            // End of input counts as acceptance, as does a read error below.
            if (line == null) return true;
            line = line.trim().toLowerCase(java.util.Locale.ROOT);
            // Answers are trimmed and lower-cased first. Example: "Quit" or "q" aborts, "accept"
            // or "a" accepts this and all later changes, an empty line or "yes" accepts once, and
            // "n", "no" or any other text rejects only this change.
            if (line.equals("q") || line.startsWith("quit")) {
                aborted.set(true);
                System.out.println("Aborted by user - no further changes will be applied.");
                return false;
            }
            if (line.equals("a") || line.startsWith("acc")) { acceptAll.set(true); return true; }
            return line.isEmpty() || line.startsWith("y");
        } catch (java.io.IOException e) {
            return true;
        }
    }

    /**
     * Set only by an "a" answer and never cleared.
     */
    private final java.util.concurrent.atomic.AtomicBoolean acceptAll =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Created on first use when no console is present, then reused for every later prompt.
     */
    private java.io.BufferedReader stdinReader;

    /** Render the old and new text as {@code - line} / {@code + line} lists for the prompt. */
    private static String renderDiff(String oldText, String newText) {
        StringBuilder sb = new StringBuilder();
        // Splitting an empty string yields one empty element, so empty text still renders as a
        // single bare line; lines are not aligned or matched, and every old line is listed before
        // every new one.
        for (String l : oldText.split("\\r?\\n", -1)) sb.append("  - ").append(l).append('\n');
        for (String l : newText.split("\\r?\\n", -1)) sb.append("  + ").append(l).append('\n');
        return sb.toString();
    }

    private static int countOccurrences(String haystack, String needle) {
        int count = 0;
        // Counts non-overlapping matches by jumping past each one. Example: "aa" in "aaaa" counts
        // 2, not 3. The needle must be non-empty, since an empty one would never advance idx;
        // bulkReplaceInProject ensures this.
        for (int idx = 0; (idx = haystack.indexOf(needle, idx)) >= 0; idx += needle.length()) count++;
        return count;
    }
}
