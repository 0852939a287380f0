/*
 * Builds a small zip and checks how DiagnosticsTools lists and reads its entries against a
 * 500000-byte limit, covering directory entries and a missing archive.
 */
package fish.payara.tools.ai.diagnostics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class DiagnosticsToolsTest {

    @Test
    void artifactsUpToTheSizeLimitAreRead(@TempDir Path folder) throws Exception {
        Path zip = folder.resolve("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("logs/"));
            out.putNextEntry(new ZipEntry("logs/limit.txt"));
            out.write(new byte[500_000]);
            out.putNextEntry(new ZipEntry("big.txt"));
            out.write(new byte[500_001]);
            out.closeEntry();
        }
        DiagnosticsTools tools = new DiagnosticsTools(null);
        // The directory entry logs/ is not counted, so three entries list as 2 artifacts.
        assertTrue(tools.listDiagnosticArtifacts(zip.toString()).startsWith("2 artifact(s):\nlogs/limit.txt  (500000 bytes)"));
        assertEquals(500_000, tools.readDiagnosticArtifact(zip.toString(), "logs/limit.txt").length());
        // One byte over the limit is refused with its size, while exactly 500000 bytes are read in
        // full.
        assertEquals("error: artifact too large (500001 bytes, max 500000)", tools.readDiagnosticArtifact(zip.toString(), "big.txt"));
        // A directory entry cannot be read as an artifact, even though it exists in the archive.
        assertTrue(tools.readDiagnosticArtifact(zip.toString(), "logs/").startsWith("error: artifact 'logs/' not found"));
        assertTrue(tools.listDiagnosticArtifacts(folder.resolve("none.zip").toString()).startsWith("error opening"));
    }
}
