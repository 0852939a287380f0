/*
 * Exposes Payara diagnostics to an LLM agent as langchain4j tools. One tool hands bundle
 * collection to the PayaraDataSource. The other two open a zip bundle by path, one to list its
 * entries and one to read a single entry. The expected order is collect, then list (using the zip
 * path from the collect output), then read one entry by the name the listing gave. The two zip
 * tools turn IOException into a returned error line instead of throwing, so the model sees the
 * failure as text.
 */
package fish.payara.tools.ai.diagnostics;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.tools.PayaraDataSource;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Diagnostics tool surface. Exposes asadmin collect-diagnostics and read-only helpers for inspecting the produced zip bundles.
 */
public class DiagnosticsTools {

    // 500 KB cap on artifacts returned by readDiagnosticArtifact.
    private static final long MAX_ARTIFACT_BYTES = 500_000;

    /**
     * Backs only collectDiagnostics; the zip tools work on a path alone and never touch it.
     */
    private final PayaraDataSource dataSource;

    public DiagnosticsTools(PayaraDataSource dataSource) { this.dataSource = dataSource; }

    @Tool("Run `asadmin collect-diagnostics` against the configured Payara domain. "
            + "Produces a zip bundle (domain.xml, server.log, thread-dump.txt, jvm-report.txt, optional heap dump) "
            + "in the user's home directory. The returned text contains the asadmin output, including the path of "
            + "the produced zip. May take 30+ seconds if heap dumps are included. Respects "
            + "PAYARA_AI_ASADMIN_AUTOEXEC.")
    public String collectDiagnostics(
            @P("Optional target: deployment-group, cluster, or instance name. Empty for server-only.") String target,
            @P("If true, masks sensitive values like passwords and hostnames in domain.xml") boolean obfuscate,
            @P("Domain name (default: domain1)") String domainName) {
        // Arguments pass through unchanged, and this class does no checking of target or
        // domainName.
        return dataSource.collectDiagnostics(target, obfuscate, domainName);
    }

    @Tool("List the file entries inside a Payara diagnostics zip bundle (as produced by collectDiagnostics). "
            + "Call this before readDiagnosticArtifact to discover what's available.")
    public String listDiagnosticArtifacts(
            @P("Absolute path to the diagnostics zip file") String zipPath) {
        // Try-with-resources closes the archive on every exit, including the early empty-zip
        // return.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath)) {
            StringBuilder sb = new StringBuilder();
            Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
            int count = 0;
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry e = entries.nextElement();
                // Directory entries are skipped and not counted, so a zip that holds only
                // directories is reported as empty.
                if (e.isDirectory()) continue;
                // Reports the uncompressed size recorded for the entry, producing lines such as
                // "server.log  (48213 bytes)".
                sb.append(e.getName()).append("  (")
                  .append(e.getSize()).append(" bytes)\n");
                count++;
            }
            if (count == 0) return "empty zip: " + zipPath;
            return count + " artifact(s):\n" + sb;
        } catch (IOException e) {
            // A missing file, a file that is not a zip and a read failure all end up here as one
            // error line.
            return "error opening " + zipPath + ": " + e.getMessage();
        }
    }

    @Tool("Read a single text artifact from inside a Payara diagnostics zip and "
            + "return its content. Use this on thread-dump.txt, jvm-report.txt, server.log, etc. "
            + "Refuses files larger than 500 KB - for large log files, consider extracting them first and using "
            + "searchServerLog on the extracted file.")
    public String readDiagnosticArtifact(
            @P("Absolute path to the diagnostics zip file") String zipPath,
            @P("Entry path inside the zip (as returned by listDiagnosticArtifacts)") String artifactPath) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(zipPath)) {
            // getEntry needs the exact entry name, so names from listDiagnosticArtifacts should be
            // passed verbatim.
            java.util.zip.ZipEntry entry = zip.getEntry(artifactPath);
            if (entry == null || entry.isDirectory()) {
                return "error: artifact '" + artifactPath + "' not found in " + zipPath;
            }
            // The size is checked before any bytes are read: a 600000-byte entry is refused, while
            // a 500000-byte one is still read.
            if (entry.getSize() > MAX_ARTIFACT_BYTES) {
                return "error: artifact too large (" + entry.getSize() + " bytes, max " + MAX_ARTIFACT_BYTES + ")";
            }
            try (java.io.InputStream in = zip.getInputStream(entry)) {
                // Decodes as UTF-8; malformed byte sequences become replacement characters rather
                // than raising an error.
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "error reading " + artifactPath + " from " + zipPath + ": " + e.getMessage();
        }
    }
}
