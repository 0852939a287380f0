package fish.payara.tools.ai.rag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The docs index builder against the docs repositories stand-in, and the rules of PayaraDocsIndex.
 */
class PayaraDocsIndexTest {

    @Test
    void builderWritesAnIndexThatLoadsWithoutIngesting(@TempDir Path out) throws Exception {
        PayaraDocsIndexBuilderMain.main(new String[]{"6", out.toString()});
        Path file = out.resolve("payara-docs-index-jakartaee-10.json");
        assertTrue(Files.isRegularFile(file));
        PayaraDocsIndex index = new PayaraDocsIndex((File) null, file);
        assertTrue(index.isReady());
        assertNull(index.getDiagnostic());
        String found = index.search("a resource class annotated with @Path answering GET requests", 1);
        assertTrue(found.contains("source=jaxrs.adoc"), found);
    }

    @Test
    void searchAnswersWhileBuildingAndClampsK(@TempDir Path docs) throws Exception {
        Files.createDirectories(docs.resolve("pages"));
        for (int i = 0; i < 40; i++) {
            Files.writeString(docs.resolve("pages/page" + i + ".adoc"), "Page " + i + " explains topic number " + i + ".");
        }
        PayaraDocsIndex index = PayaraDocsIndex.buildAsync(List.of(docs.toFile()), null);
        assertTrue(index.search("topic", 5).startsWith("Payara docs RAG index is still building ("));
        while (index.isBuilding()) Thread.sleep(100);
        assertTrue(index.isReady());
        assertEquals("error: empty query", index.search(" ", 5));
        assertMatches(index.search("topic", 0), 5);
        assertMatches(index.search("topic", 7), 7);
        assertMatches(index.search("topic", 50), 20);
    }

    private static void assertMatches(String result, int count) {
        assertTrue(result.contains("--- match " + count + " "), result);
        assertFalse(result.contains("--- match " + (count + 1) + " "), result);
    }

    @Test
    void unavailableWithoutDocs(@TempDir Path empty) {
        assertEquals("Payara docs index unavailable: no docs roots available",
                new PayaraDocsIndex(List.of(new File(empty.toFile(), "missing")), null).search("deploy", 5));
        assertEquals("Payara docs index unavailable: no .adoc/.md/.txt files found under [" + empty + "]",
                new PayaraDocsIndex(empty.toFile(), null).search("deploy", 5));
    }
}
