package fish.payara.tools.ai.starter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PayaraStarterToolsTest {

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void unzipRefusesEntriesOutsideTheTarget(@TempDir Path folder) throws Exception {
        Path app = folder.resolve("app");
        assertEquals(2, PayaraStarterTools.unzipTo(zip("dir/", "dir/a.txt", "b.txt"), app));
        assertEquals("dir/a.txt", Files.readString(app.resolve("dir/a.txt")));
        IOException slip = assertThrows(IOException.class,
                () -> PayaraStarterTools.unzipTo(zip("ok.txt", "../app2/evil.txt"), app));
        assertEquals("zip-slip detected: ../app2/evil.txt", slip.getMessage());
        assertFalse(Files.exists(folder.resolve("app2")));
    }

    @Test
    void versionsFallBackWhenTheStarterIsUnreachable(@TempDir Path folder) throws Exception {
        String versions = new PayaraStarterTools("http://localhost:1/").listPayaraVersions("11");
        assertTrue(versions.startsWith("// fallback list - live endpoint unreachable"), versions);
        assertTrue(versions.substring(versions.lastIndexOf('\n') + 1).matches("\\[\"7\\.[^\\]]*]"), versions);
        assertEquals("error: empty jakartaEEVersion", new PayaraStarterTools().listPayaraVersions(" "));
        assertEquals(List.of("6.2", "6.1", "5.9"), PayaraStarterTools.parseVersions(
                "<latest>6.2</latest><versions><version>5.9</version><version> 6.1 </version><version>6.2</version></versions>"));
        Path file = Files.writeString(folder.resolve("file"), "x");
        assertEquals("error: targetDirectory exists and is not a directory: " + file,
                new PayaraStarterTools().generatePayaraStarterProject(file.toString(), "{}"));
    }
}
