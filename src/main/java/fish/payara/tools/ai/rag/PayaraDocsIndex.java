package fish.payara.tools.ai.rag;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.loader.FileSystemDocumentLoader;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory embedding index over one or more Payara documentation source trees.
 *
 * <p><b>Persistence.</b> The index is embedded with {@code all-MiniLM-L6-v2} and persisted as
 * JSON at the given path; when that file already exists it is loaded instead of re-ingesting.
 * {@link PayaraDocsIndexBuilderMain} produces these JSON files ahead of time.
 *
 * <p><b>Two construction modes.</b>
 * <ul>
 *   <li>{@link #buildAsync} - returns immediately and builds on a daemon thread. While the
 *       build runs, {@link #search} returns a "still building" message.</li>
 *   <li>{@link #PayaraDocsIndex(List, Path)} - synchronous build. Used by
 *       {@link PayaraDocsIndexBuilderMain}.</li>
 * </ul>
 */
public class PayaraDocsIndex {

    /**
     * These are character counts for the recursive splitter. Segments are up to 1500 chars, and
     * each shares up to 150 chars with its neighbour. A persisted JSON is loaded as-is, so
     * changing these only takes effect once that file is rebuilt.
     */
    private static final int MAX_SEGMENT_CHARS = 1500;
    private static final int OVERLAP_CHARS = 150;

    private final EmbeddingModel embeddingModel;
    private final long buildStarted;
    /**
     * These fields are written by the indexer thread and read by search callers, so they are
     * volatile.
     */
    private volatile InMemoryEmbeddingStore<TextSegment> store;
    private volatile boolean ready;
    private volatile boolean buildInProgress;
    private volatile String diagnostic;

    /**
     * Single-root constructor. Builds (or loads) the index synchronously.
     *
     * @param docsRoot root directory to scan
     * @param persistPath path to the JSON file where the embedded index is persisted; will be
     *                    loaded if it exists, otherwise built and saved
     */
    public PayaraDocsIndex(File docsRoot, Path persistPath) {
        // A null root becomes an empty list, and the build then ends with "no docs roots
        // available".
        this(docsRoot == null ? List.of() : List.of(docsRoot), persistPath);
    }

    /**
     * Multi-root constructor. Builds (or loads) the index synchronously.
     *
     * @param docsRoots roots to scan. {@code null} entries and non-directories are skipped.
     * @param persistPath path to the JSON file where the embedded index is persisted
     */
    public PayaraDocsIndex(List<File> docsRoots, Path persistPath) {
        this(docsRoots, persistPath, /*async=*/ false);
    }

    /**
     * Asynchronous builder. Returns immediately. Index is unready until the daemon thread
     * finishes (call {@link #isReady()} or watch {@link #getDiagnostic()}).
     */
    public static PayaraDocsIndex buildAsync(List<File> docsRoots, Path persistPath) {
        return new PayaraDocsIndex(docsRoots, persistPath, /*async=*/ true);
    }

    private PayaraDocsIndex(List<File> docsRoots, Path persistPath, boolean async) {
        // Create the embedding model with its own class loader as the context class loader,
        // so lookups through the context class loader resolve against the model's classpath.
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(
                    AllMiniLmL6V2EmbeddingModel.class.getClassLoader());
            this.embeddingModel = new AllMiniLmL6V2EmbeddingModel();
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
        // Recorded after the embedding model is created, so the elapsed seconds reported later
        // exclude model loading.
        this.buildStarted = System.currentTimeMillis();
        // Starts as an empty store so that store is never null, even before any build finishes.
        this.store = new InMemoryEmbeddingStore<>();
        // Set before the indexer thread starts, so a search issued immediately reports "still
        // building" rather than "unavailable".
        this.buildInProgress = true;

        if (async) {
            Thread t = new Thread(() -> doBuild(docsRoots, persistPath), "payara-docs-indexer");
            // A daemon thread does not keep the JVM alive, so an unfinished build never blocks
            // shutdown.
            t.setDaemon(true);
            t.start();
        } else {
            // In synchronous mode the constructor returns only after the build, so isReady() and
            // getDiagnostic() are final on return.
            doBuild(docsRoots, persistPath);
        }
    }

    private void doBuild(List<File> docsRoots, Path persistPath) {
        try {
            // Fast-path: persisted index exists - load it.
            if (persistPath != null && Files.isRegularFile(persistPath)) {
                try {
                    // On success the persisted file is used as-is, without checking it against
                    // docsRoots.
                    this.store = InMemoryEmbeddingStore.fromFile(persistPath);
                    this.ready = true;
                    return;
                } catch (Exception e) {
                    // A load failure is recorded but not fatal. The build continues from the
                    // roots, and a later diagnostic may overwrite this warning.
                    this.diagnostic = "warn: could not load persisted index ("
                            + e.getMessage() + "), re-ingesting";
                    // Fall through to re-ingest.
                }
            }

            List<File> validRoots = new ArrayList<>();
            if (docsRoots != null) {
                for (File r : docsRoots) {
                    if (r != null && r.isDirectory()) {
                        validRoots.add(r);
                    }
                }
            }
            // An empty or null list, or one with only null or non-directory entries, leaves the
            // index unready.
            if (validRoots.isEmpty()) {
                this.ready = false;
                this.diagnostic = "no docs roots available";
                return;
            }

            PathMatcher textFiles = FileSystems.getDefault().getPathMatcher(
                    "glob:**/*.{adoc,md,txt,asciidoc}");

            // Ingest goes into a separate store, so searches never see a half-filled index. It is
            // swapped in only after ingest completes.
            InMemoryEmbeddingStore<TextSegment> built = new InMemoryEmbeddingStore<>();
            try {
                List<Document> docs = new ArrayList<>();
                for (File root : validRoots) {
                    docs.addAll(FileSystemDocumentLoader.loadDocumentsRecursively(
                            root.toPath(), textFiles, new TextDocumentParser()));
                }

                if (!docs.isEmpty()) {
                    EmbeddingStoreIngestor.builder()
                            .embeddingModel(embeddingModel)
                            .embeddingStore(built)
                            .documentSplitter(DocumentSplitters.recursive(MAX_SEGMENT_CHARS, OVERLAP_CHARS))
                            .build()
                            .ingest(docs);

                    if (persistPath != null) {
                        try {
                            // A failed write only sets a warning. The index stays usable in memory
                            // and ready is still set.
                            built.serializeToFile(persistPath);
                        } catch (Exception e) {
                            this.diagnostic = "warn: could not persist index: " + e.getMessage();
                        }
                    }
                    // store must be assigned before ready. A reader that sees ready == true
                    // through the volatile read also sees the new store.
                    this.store = built;
                    this.ready = true;
                    long elapsed = (System.currentTimeMillis() - buildStarted) / 1000L;
                    System.err.println("    [docs-index] background build complete after "
                            + elapsed + "s - RAG now ready");
                } else {
                    this.ready = false;
                    this.diagnostic = "no .adoc/.md/.txt files found under " + validRoots;
                    System.err.println("    [docs-index] " + this.diagnostic);
                }
            } catch (Exception e) {
                this.ready = false;
                this.diagnostic = "ingest failed: " + e.getClass().getSimpleName()
                        + ": " + e.getMessage();
                System.err.println("    [docs-index] " + this.diagnostic);
                e.printStackTrace(System.err);
            }
        } finally {
            // Cleared on every exit path, including early returns and thrown errors. search then
            // falls through to the ready/diagnostic checks.
            this.buildInProgress = false;
        }
    }

    /** @return true once the index has been built (or loaded) and is queryable. */
    public boolean isReady() {
        return ready;
    }

    /** @return true while the build is still running. */
    public boolean isBuilding() {
        return buildInProgress;
    }

    /** @return a human-readable status string, or null if nothing notable to report. */
    public String getDiagnostic() {
        return diagnostic;
    }

    /**
     * Runs a semantic similarity search.
     *
     * @param query the natural-language question or keyword phrase
     * @param k how many chunks to return (defaults to 5, capped at 20)
     * @return matches concatenated, prefixed by {@code --- match N (score=..., source=...) ---}
     */
    public String search(String query, int k) {
        // The order matters: the building state is reported before readiness, and both are checked
        // before the query itself is validated.
        if (buildInProgress) {
            long elapsed = (System.currentTimeMillis() - buildStarted) / 1000L;
            return "Payara docs RAG index is still building (" + elapsed
                    + "s elapsed; first run typically 5-20 min depending on CPU). "
                    + "All other tools work normally - try again once the index reports ready, "
                    + "or skip semantic search and use fetchAsadminDoc / tailServerLog / etc. "
                    + "for now.";
        }
        if (!ready) {
            return "Payara docs index unavailable: " + diagnostic;
        }
        if (query == null || query.isBlank()) {
            return "error: empty query";
        }
        // Zero or negative returns 5 results, and large values are capped at 20. For example, 0 ->
        // 5, 7 -> 7, 50 -> 20.
        int n = k <= 0 ? 5 : Math.min(k, 20);
        Embedding embedded = embeddingModel.embed(query).content();
        List<EmbeddingMatch<TextSegment>> matches = store.search(
                EmbeddingSearchRequest.builder()
                        .queryEmbedding(embedded)
                        .maxResults(n)
                        .build()).matches();
        if (matches.isEmpty()) return "no matches";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < matches.size(); i++) {
            EmbeddingMatch<TextSegment> m = matches.get(i);
            TextSegment seg = m.embedded();
            // When a segment has no file_name metadata, the source part is left out of its header
            // line.
            String source = seg.metadata().getString("file_name");
            sb.append(String.format("--- match %d (score=%.3f%s) ---%n",
                    i + 1, m.score(), source == null ? "" : ", source=" + source));
            sb.append(seg.text()).append("\n\n");
        }
        return sb.toString();
    }
}
