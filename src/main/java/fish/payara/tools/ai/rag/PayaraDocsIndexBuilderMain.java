package fish.payara.tools.ai.rag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;

/**
 * Standalone main class for building pre-computed embedding indices.
 *
 * <h3>Usage</h3>
 *
 * <pre>
 *   java -cp &lt;runtime-cp&gt;:&lt;this-jar-target-classes&gt; \
 *        fish.payara.tools.ai.rag.PayaraDocsIndexBuilderMain [versions] [output-dir]
 *
 *   # Build for Payara majors 5, 6 and 7, write JSON files to current dir:
 *   java ... PayaraDocsIndexBuilderMain
 *
 *   # Build only for Payara 6.x into ./dist/
 *   java ... PayaraDocsIndexBuilderMain 6 ./dist
 *
 *   # Build for 5 and 7:
 *   java ... PayaraDocsIndexBuilderMain 5,7 ./dist
 * </pre>
 *
 * <h3>Output</h3>
 *
 * <p>One JSON file per Payara major: {@code payara-docs-index-jakartaee-<eeMajor>.json}, named
 * after the highest Jakarta EE version mapped to that major.
 *
 * <h3>Source corpora</h3>
 *
 * <ul>
 *   <li>Payara-Documentation @ {@code main-<payaraMajor>}</li>
 *   <li>jakartaee-tutorial @ {@code release/&lt;EE-VERSION&gt;}, one clone per Jakarta EE
 *       version mapped from the Payara major (e.g. Payara 7 = {@code [10, 11]}), each in its
 *       own {@code jakartaee-tutorial-N/} directory.</li>
 * </ul>
 *
 * <p>The repos are shallow-cloned into a fresh temp directory for each requested major, removed on exit.
 */
public final class PayaraDocsIndexBuilderMain {

    private PayaraDocsIndexBuilderMain() {}

    /**
     * Usage: PayaraDocsIndexBuilderMain [versions] [outputDir]
     * <ul>
     *   <li>{@code versions} - comma-separated Payara majors (e.g. {@code 5,6,7}). Default {@code 5,6,7}.</li>
     *   <li>{@code outputDir} - where to write the JSON files. Default current dir.</li>
     * </ul>
     *
     * <p>Exits with status 1 if any requested version failed to build.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments, all three majors are built into the current directory.
        String versionsArg = args.length > 0 ? args[0] : "5,6,7";
        // Made absolute so the printed output and result paths are unambiguous.
        Path outputDir = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath();

        Files.createDirectories(outputDir);

        System.out.println("Payara docs RAG index builder");
        System.out.println("  versions  : " + versionsArg);
        System.out.println("  output    : " + outputDir);
        System.out.println();

        int built = 0;
        int failed = 0;
        // Each entry is handled on its own. A bad or failing entry counts as failed and the loop
        // continues. For example, "5,x,7" builds 5 and 7, fails x, and exits with 1.
        for (String v : versionsArg.split(",")) {
            try {
                int major = Integer.parseInt(v.trim());
                if (buildFor(major, outputDir)) {
                    built++;
                } else {
                    failed++;
                }
            } catch (NumberFormatException nfe) {
                System.err.println("ERROR: invalid Payara major: '" + v + "'");
                failed++;
            } catch (Exception e) {
                System.err.println("ERROR: build failed for '" + v + "': " + e.getMessage());
                e.printStackTrace(System.err);
                failed++;
            }
            System.out.println();
        }
        System.out.println("Done. " + built + " built, " + failed + " failed.");
        if (failed > 0) {
            System.exit(1);
        }
    }

    private static boolean buildFor(int payaraMajor, Path outputDir) throws Exception {
        // The output file is named after the highest EE version in the set.
        int[] eeVersions = payaraToJakartaEEVersions(payaraMajor);
        // The arrays are listed in ascending order, so the last element is the highest. For
        // example, major 7 -> {10, 11} -> payara-docs-index-jakartaee-11.json. Major 7 and any
        // unknown major write the same file, and a later one in the same run replaces the earlier.
        int primaryEe = eeVersions[eeVersions.length - 1];
        Path outputFile = outputDir.resolve("payara-docs-index-jakartaee-" + primaryEe + ".json");

        // PayaraDocsIndex loads an existing persisted file instead of building - start from a
        // clean slate so this run doesn't reuse the previous build's content.
        Files.deleteIfExists(outputFile);

        StringBuilder eeLabel = new StringBuilder();
        for (int i = 0; i < eeVersions.length; i++) {
            if (i > 0) eeLabel.append(" + ");
            eeLabel.append(eeVersions[i]);
        }
        System.out.println("-> Payara " + payaraMajor + ".x  (Jakarta EE " + eeLabel + ")");

        // Clone fresh sources into a temp dir.
        Path workRoot = Files.createTempDirectory("payara-rag-build-" + payaraMajor + "-");
        // The clones are removed when the builder exits, after a success or a failure.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { FileUtils.delete(workRoot.toFile(), FileUtils.RECURSIVE | FileUtils.IGNORE_ERRORS); }
            catch (IOException ignored) { }
        }));
        List<File> roots = new ArrayList<>();
        roots.add(shallowClone("https://github.com/payara/Payara-Documentation.git",
                "main-" + payaraMajor,
                new File(workRoot.toFile(), "Payara-Documentation")));
        // One jakartaee-tutorial clone per EE version so the index covers all of them.
        for (int ee : eeVersions) {
            roots.add(shallowClone("https://github.com/jakartaee/jakartaee-tutorial.git",
                    "release/" + ee,
                    new File(workRoot.toFile(), "jakartaee-tutorial-" + ee)));
        }

        long t = System.currentTimeMillis();
        // The synchronous constructor is used, so readiness and the output file are settled when
        // it returns.
        PayaraDocsIndex idx = new PayaraDocsIndex(roots, outputFile);
        long elapsed = (System.currentTimeMillis() - t) / 1000L;

        // Both checks are needed. ready is also true when persisting failed, and in that case no
        // file was written.
        if (idx.isReady() && Files.isRegularFile(outputFile)) {
            long bytes = Files.size(outputFile);
            System.out.println("  OK " + outputFile + "  (" + bytesHuman(bytes) + ", "
                    + elapsed + "s)");
            return true;
        }
        System.err.println("  FAILED: " + idx.getDiagnostic());
        return false;
    }

    /** Fresh-clone {@code url} at {@code branch} into {@code dir}. Uses JGit - no system git required. */
    private static File shallowClone(String url, String branch, File dir) throws Exception {
        System.out.println("  cloning " + url + " @ " + branch + "...");
        long t = System.currentTimeMillis();
        // Depth 1 fetches only the branch tip. A missing branch makes call() throw, and main
        // counts that as a failed version.
        Git.cloneRepository()
                .setURI(url)
                .setBranch(branch)
                .setDirectory(dir)
                .setDepth(1)
                .call()
                .close();
        System.out.println("    cloned (" + (System.currentTimeMillis() - t) / 1000L + "s)");
        return dir;
    }

    /**
     * Map a Payara major to the set of jakartaee-tutorial release branches to ingest:
     * Payara 5 = EE 8, Payara 6 = EE 10, Payara 7 = EE 10 and 11.
     */
    private static int[] payaraToJakartaEEVersions(int payaraMajor) {
        switch (payaraMajor) {
            case 5:
                return new int[]{8};
            case 6:
                return new int[]{10};
            case 7:
                return new int[]{10, 11};
            default:
                // Unknown majors get the newest EE set.
                return new int[]{10, 11};
        }
    }

    private static String bytesHuman(long bytes) {
        // KB uses integer division, so values truncate. For example, 512 -> "512 B", 2047 -> "1
        // KB", 5242880 -> "5.0 MB".
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return (bytes / 1024L) + " KB";
        return String.format("%.1f MB", bytes / 1024.0 / 1024.0);
    }
}
