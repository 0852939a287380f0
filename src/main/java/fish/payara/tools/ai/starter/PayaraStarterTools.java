/*
 * Exposes two agent tools backed by a remote project-starter HTTP service: one lists server
 * versions for a Jakarta EE level, the other posts a project configuration and unpacks the
 * returned zip into a local directory. Both use one HttpClient and two endpoint URLs built once
 * from a base URL taken from an environment variable, a system property or a built-in default.
 * When the version endpoint fails, a fallback reads Maven Central metadata, caches the raw XML in
 * a static reference and filters it by major version, ending at a fixed per-major list if that
 * fails too. HTTP and I/O failures and blank arguments come back as strings starting with "error",
 * not as exceptions.
 */
package fish.payara.tools.ai.starter;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * After construction an instance has no mutable fields, so one instance can serve repeated tool
 * calls; the only mutable shared state is the static metadata cache.
 */
public class PayaraStarterTools {

    /**
     * Used only when neither the environment variable nor the system property holds a non-empty
     * value.
     */
    private static final String DEFAULT_BASE = "https://start.payara.fish";

    private final String generateUrl;
    private final String versionsUrl;
    /**
     * This 20-second limit covers connecting only; each request sets its own overall timeout.
     */
    private final HttpClient http;

    public PayaraStarterTools() {
        this(envOrDefaultBase());
    }

    public PayaraStarterTools(String baseUrl) {
        String trimmed = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.generateUrl = trimmed + "/resources/starter";
        this.versionsUrl = trimmed + "/resources/version";
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    }

    /**
     * The agent framework shows this text to the model, so edits here change how the model picks
     * and orders the two tools.
     */
    @Tool("List the Payara Server versions compatible with a given Jakarta EE version. "
            + "Wraps `GET /resources/version?jakartaEEVersion=<v>` on start.payara.fish. "
            + "Returns a JSON array of version strings (e.g. ['6.2025.3', '6.2025.2', ...]). "
            + "Call this before generatePayaraStarterProject to pick a valid payaraVersion - "
            + "the generator endpoint usually fails when payaraVersion is omitted or stale. "
            + "If the live endpoint is unreachable, returns a curated fallback list of known-good "
            + "versions so the workflow can still proceed.")
    public String listPayaraVersions(@P("Jakarta EE version: 8 | 9 | 9.1 | 10 | 11") String jakartaEEVersion) {
        // A blank version returns an error without trying the fallback, since the fallback needs a
        // version to map to a major.
        if (jakartaEEVersion == null || jakartaEEVersion.isBlank()) {
            return "error: empty jakartaEEVersion";
        }
        // The value is form-encoded, so "9.1" passes unchanged while a space would become "+".
        String url = versionsUrl + "?jakartaEEVersion="
                + URLEncoder.encode(jakartaEEVersion, StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(20))
                .GET()
                .build();
        try {
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // The body is passed through verbatim without checking that it is JSON; a 200 with an
            // empty or blank body still goes to the fallback.
            if (res.statusCode() == 200 && res.body() != null && !res.body().isBlank()) {
                return res.body();
            }
            return fallbackVersionsWithNote(jakartaEEVersion, "live endpoint returned HTTP " + res.statusCode());
        } catch (IOException | InterruptedException e) {
            // A restored interrupt also ends the Maven Central request of the fallback at once.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return fallbackVersionsWithNote(jakartaEEVersion, "live endpoint unreachable: " + e.getMessage());
        }
    }

    /**
     * The two leading "//" note lines make the result not pure JSON; they carry the failure reason
     * and tell the model to keep going, e.g. "// fallback list - live endpoint returned HTTP 503.
     * ..." followed by the array.
     */
    private static String fallbackVersionsWithNote(String jakartaEEVersion, String reason) {
        return "// fallback list - " + reason + ". "
                + "Sourced from Maven Central if reachable, else the embedded last-resort list.\n"
                + "// Use ANY of these as payaraVersion in generatePayaraStarterProject; "
                + "do NOT abandon the workflow just because the live endpoint failed.\n"
                + fallbackVersions(jakartaEEVersion);
    }

    /**
     * Holds the raw XML from the first successful fetch, shared by all instances and never
     * cleared; later fallbacks reparse it with no network call, while a failed fetch leaves it
     * null so the next fallback retries.
     */
    private static final AtomicReference<String> MVN_CACHE = new AtomicReference<>();
    private static final String MAVEN_CENTRAL_METADATA =
            "https://repo1.maven.org/maven2/fish/payara/distributions/payara/maven-metadata.xml";

    /**
     * Fallback version list used when the live starter endpoint fails.
     * Prefers the versions published in Maven Central and only uses the
     * embedded list when Maven Central is unreachable too.
     */
    static String fallbackVersions(String jakartaEEVersion) {
        // "8" gives 5, "11" gives 7, every other value gives 6.
        int payaraMajor = jakartaEEToPayaraMajor(jakartaEEVersion);
        List<String> all = mavenCentralVersions();
        // Null means the fetch failed; an empty list means the XML held no version elements.
        if (all != null && !all.isEmpty()) {
            // keep the 10 newest releases that match the requested major
            List<String> filtered = all.stream()
                    .filter(v -> v.startsWith(payaraMajor + "."))
                    .limit(10)
                    .toList();
            // If Maven Central lists nothing starting with, say, "7.", this drops through to the
            // embedded list instead of returning "[]".
            if (!filtered.isEmpty()) {
                return toJsonArray(filtered);
            }
        }
        // No usable Maven Central data - fall back to an embedded list per Payara major.
        return switch (payaraMajor) {
            case 5 -> "[\"5.2022.5\"]";
            case 6 -> "[\"6.2024.4\"]";
            case 7 -> "[\"7.0.0\"]";
            default -> "[\"6.2024.4\"]";
        };
    }

    /**
     * Trimming lets " 11 " map to 7; unknown values such as "12" or "9.1" map to 6.
     */
    private static int jakartaEEToPayaraMajor(String jakartaEEVersion) {
        return switch (jakartaEEVersion.trim()) {
            case "8" -> 5;
            case "11" -> 7;
            default -> 6;
        };
    }

    /** Returns the newest-first list of Payara versions in Maven Central, or
     *  null if the network call fails. The metadata is cached once fetched. */
    private static List<String> mavenCentralVersions() {
        String cached = MVN_CACHE.get();
        if (cached != null) {
            return parseVersions(cached);
        }
        try {
            // Built per call because the method is static and cannot use the instance client; its
            // connect timeout is 10 seconds.
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(MAVEN_CENTRAL_METADATA))
                    .header("Accept", "application/xml")
                    .timeout(Duration.ofSeconds(20))
                    .GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Non-200 answers are not cached, so the fetch is repeated on the next fallback.
            if (res.statusCode() != 200 || res.body() == null) return null;
            // Two concurrent first calls may both fetch; each stores the body it read and the
            // later set is what stays.
            MVN_CACHE.set(res.body());
            return parseVersions(res.body());
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Pull every <version>X</version> from the maven-metadata.xml and return
     *  them in reverse document order (newest first). */
    static List<String> parseVersions(String xml) {
        if (xml == null) return List.of();
        // Example: "<version>5.2022.5</version><version>6.2024.4</version>" yields ["6.2024.4",
        // "5.2022.5"] after the reverse below; the pattern is compiled on each call.
        Matcher m = Pattern.compile("<version>([^<]+)</version>").matcher(xml);
        List<String> versions = new ArrayList<>();
        while (m.find()) versions.add(m.group(1).trim());
        Collections.reverse(versions);
        return versions;
    }

    /**
     * Example: ["6.2025.3", "6.2025.2"] becomes ["6.2025.3","6.2025.2"] as text; an empty list
     * becomes "[]".
     */
    private static String toJsonArray(List<String> versions) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < versions.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(versions.get(i).replace("\"", "\\\"")).append('"');
        }
        sb.append(']');
        return sb.toString();
    }

    @Tool("Generate a new Payara Maven starter project by calling the start.payara.fish HTTP API "
            + "(POST /resources/starter). Downloads the produced zip and unzips it into targetDirectory. "
            + "Returns 'ok: extracted N file(s) to <path>'.\n\n"
            + "BEFORE calling this, you usually want listPayaraVersions(jakartaEEVersion) to pick a current "
            + "payaraVersion - omitting it tends to fail.\n\n"
            + "configJson is the ApplicationConfiguration body. Field set (matches the live form at "
            + "start.payara.fish):\n"
            + "  groupId           (e.g. 'com.example', default 'fish.payara')\n"
            + "  artifactId        (e.g. 'my-app' - kebab-cased server-side)\n"
            + "  version           (default '0.1-SNAPSHOT')\n"
            + "  package           (Java base package, default 'fish.payara')\n"
            + "  build             ('maven'|'gradle', default 'maven')\n"
            + "  platform          ('server'|'micro', default 'server')\n"
            + "  payaraVersion     (e.g. '6.2025.3' - fetch valid values via listPayaraVersions)\n"
            + "  jakartaEEVersion  ('8'|'9'|'9.1'|'10'|'11', default '10')\n"
            + "  profile           ('full'|'web'|'core', default 'full')\n"
            + "  javaVersion       (8|11|17|21|25, default 17)\n"
            + "  includeTests      (boolean - sample test classes)\n"
            + "  docker            (boolean - adds Dockerfile)\n"
            + "  qube              (boolean - Payara Qube integration)\n"
            + "  mpConfig, mpOpenAPI, mpFaultTolerance, mpMetrics  (MicroProfile features)\n"
            + "  addPayaraApi, addMicroprofileApi, addJcache,\n"
            + "    addConcurrentApi, addResourceApi, addJBatchApi  (dependency toggles)\n"
            + "  deployWar         (boolean, default true)\n"
            + "  contextRoot       (default '/')\n"
            + "  auth              ('none'|'formAuthFileRealm'|'formAuthDB'|'formAuthLDAP',\n"
            + "                     default 'none')\n"
            + "  generateJpa, generateRepository, generateRest  (booleans, default true)\n"
            + "  generateWeb       (web scaffolding flavor - e.g. 'JSF', 'Angular', or empty)\n"
            + "  jpaSubpackage     (default 'domain')\n"
            + "  repositorySubpackage (default 'service')\n"
            + "  restSubpackage    (default 'resource')\n"
            + "  erDiagram         (Mermaid ER diagram text - generates JPA + REST scaffolding)\n"
            + "  erDiagramName     (name for the ER model)\n\n"
            + "Note: the live UI submits booleans as the strings 'true'/'false' rather than JSON booleans. "
            + "Either form usually works server-side via JSON-B coercion.")
    public String generatePayaraStarterProject(
            @P("Absolute path where the project will be extracted. Must not exist, or must be an empty directory.") String targetDirectory,
            @P("JSON body for the starter API (the ApplicationConfiguration shape)") String configJson) {
        if (targetDirectory == null || targetDirectory.isBlank()) {
            return "error: empty targetDirectory";
        }
        Path target = Path.of(targetDirectory);
        // An existing directory must be empty; Files.list with findAny stops at the first entry,
        // so a large directory is not walked.
        if (Files.exists(target)) {
            if (!Files.isDirectory(target)) {
                return "error: targetDirectory exists and is not a directory: " + targetDirectory;
            }
            try (Stream<Path> s = Files.list(target)) {
                if (s.findAny().isPresent()) {
                    return "error: targetDirectory is not empty: " + targetDirectory;
                }
            } catch (IOException e) {
                return "error checking " + targetDirectory + ": " + e.getMessage();
            }
        } else {
            try {
                // Created before the request is sent, so it stays if the request fails; an empty
                // directory left that way still passes the emptiness check on retry.
                Files.createDirectories(target);
            } catch (IOException e) {
                return "error creating " + targetDirectory + ": " + e.getMessage();
            }
        }

        // A null or blank config is sent as an empty JSON object.
        String body = configJson == null || configJson.isBlank() ? "{}" : configJson;
        // Allows 60 seconds for the whole response, three times the version lookup's limit.
        HttpRequest req = HttpRequest.newBuilder(URI.create(generateUrl))
                .header("Content-Type", "application/json")
                .header("Accept", "application/octet-stream")
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        try {
            HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() != 200) {
                // The error body is decoded as UTF-8 and returned so the model can read the
                // server's reason.
                String responseBody = res.body() == null ? "" : new String(res.body(), StandardCharsets.UTF_8);
                return "error: HTTP " + res.statusCode() + " from " + generateUrl + "\n" + responseBody;
            }
            // A 200 body that is not a zip gives no entries, so the result reads "ok: extracted 0
            // file(s)".
            int extracted = unzipTo(res.body(), target);
            return "ok: extracted " + extracted + " file(s) to " + target;
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return "error calling " + generateUrl + ": " + e.getMessage();
        }
    }

    /**
     * Returns the number of file entries written; directory entries are created but not counted.
     */
    static int unzipTo(byte[] zipBytes, Path target) throws IOException {
        int count = 0;
        Path normalizedTarget = target.toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Resolving against the absolute, normalized target lets the prefix check below
                // compare like with like; an entry named "../x" normalizes outside the target and
                // is rejected.
                Path resolved = normalizedTarget.resolve(entry.getName()).normalize();
                if (!resolved.startsWith(normalizedTarget)) {
                    // Files written before this point stay on disk, and the caller reports the
                    // message as "error calling <url>: zip-slip detected: ...".
                    throw new IOException("zip-slip detected: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(resolved);
                } else {
                    // Creating parents covers archives that list files without their directory
                    // entries.
                    if (resolved.getParent() != null) {
                        Files.createDirectories(resolved.getParent());
                    }
                    // Default options create or truncate, so a repeated entry name overwrites the
                    // earlier file and is counted again.
                    try (OutputStream os = Files.newOutputStream(resolved)) {
                        // Copies only up to the end of the current entry, not the rest of the
                        // archive.
                        zis.transferTo(os);
                    }
                    count++;
                }
                zis.closeEntry();
            }
        }
        return count;
    }

    private static String envOrDefaultBase() {
        String v = System.getenv("PAYARA_AI_STARTER_URL");
        if (v == null || v.isEmpty()) {
            v = System.getProperty("payara.ai.starter.url");
        }
        return v != null && !v.isEmpty() ? v : DEFAULT_BASE;
    }
}
