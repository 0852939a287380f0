/*
 * Queries GitHub's issue search for the payara/Payara repository and turns the JSON reply into a
 * plain-text digest for an LLM. search clamps the result count and builds the URL from apiBase. It
 * adds a bearer header when githubToken finds a token, then sends one GET. Rate-limit and other
 * non-200 statuses come back as error lines, and a 200 body goes to formatResponse. The class
 * keeps no state: the base URL and token are read from the environment and system properties on
 * every call.
 */
package fish.payara.tools.ai.issues;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live search of github.com/payara/Payara issues for related bug / feature references.
 *
 * <p>Uses the GitHub Search API, anonymously unless {@code PAYARA_AI_GITHUB_TOKEN},
 * the {@code payara.ai.github.token} system property or {@code GITHUB_TOKEN}
 * supplies a token.
 *
 * <p>The API base can be overridden with {@code PAYARA_AI_GITHUB_API_URL} or the
 * {@code payara.ai.github.api.url} system property.
 */
public final class PayaraIssueSearcher {

    private static final String DEFAULT_API_BASE = "https://api.github.com";
    private static final String REPO = "payara/Payara";
    /**
     * Issue bodies longer than this many characters are cut to this length and end in "...".
     */
    private static final int MAX_BODY_SNIPPET = 300;

    private PayaraIssueSearcher() {}

    /**
     * Search Payara issues for {@code query}. Returns a String on every handled
     * failure; such results are {@code "error: ..."} prefixed lines so
     * the LLM can react gracefully.
     */
    public static String search(String query, int k) {
        // Rejects null or blank input before any network work is done.
        if (query == null || query.isBlank()) return "error: empty search query";
        // Zero or negative k falls back to 5, and anything above 10 becomes 10; for example, k=25
        // gives per_page=10.
        int cap = k <= 0 ? 5 : Math.min(k, 10);

        String apiBase = apiBase();
        // The repo and is:issue qualifiers are joined with the user's words before encoding, so
        // the search matches all of them together.
        String q = URLEncoder.encode("repo:payara/Payara is:issue " + query,
                                     StandardCharsets.UTF_8);
        String url = apiBase + "/search/issues?q=" + q
                + "&per_page=" + cap
                + "&sort=updated&order=desc";

        try {
            // A fresh client is built per call; its 10-second connect timeout is separate from the
            // 15-second whole-request timeout set below.
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(java.time.Duration.ofSeconds(10))
                    .build();
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                    .header("Accept", "application/vnd.github+json")
                    .header("X-GitHub-Api-Version", "2022-11-28")
                    .header("User-Agent", "payara-ai-agent")
                    .timeout(java.time.Duration.ofSeconds(15))
                    .GET();
            String token = githubToken();
            // With no token found, the request goes out without credentials and falls under the
            // anonymous rate limit.
            if (token != null) {
                builder.header("Authorization", "Bearer " + token);
            }
            HttpRequest req = builder.build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // GitHub reports exceeded rate limits with 403 or 429, and both are mapped to the same
            // message.
            if (res.statusCode() == 403 || res.statusCode() == 429) {
                return "error: GitHub Search API rate-limited (anonymous limit is 60/hour). "
                        + "Try again later, or skip and rely on the searchPayaraDocs RAG.";
            }
            if (res.statusCode() != 200) {
                return "error: HTTP " + res.statusCode() + " from GitHub Search API";
            }
            // cap is passed on so that no more than the requested number of issues is printed.
            return formatResponse(res.body(), cap);
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // an error string is returned.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return "error: " + e.getMessage();
        }
    }

    /**
     * Package-private and free of I/O, so a response body can be formatted without sending a
     * request.
     */
    static String formatResponse(String body, int cap) {
        if (body == null || body.isBlank()) return "error: empty response from GitHub";
        try {
            JSONObject json = new JSONObject(body);
            int totalCount = json.optInt("total_count", 0);
            JSONArray items = json.optJSONArray("items");
            // A zero total_count, a missing items array and an empty one all give the same
            // no-match message.
            if (totalCount == 0 || items == null || items.isEmpty()) {
                return "no matching issues found in " + REPO;
            }
            // The header shows shown versus total; for example, "3 of 142" when the API matched
            // 142 issues but cap was 3.
            int shown = Math.min(items.length(), cap);
            StringBuilder sb = new StringBuilder();
            sb.append(shown).append(" of ").append(totalCount)
              .append(" matching issue(s) in github.com/").append(REPO).append(":\n");
            for (int i = 0; i < shown; i++) {
                JSONObject issue = items.getJSONObject(i);
                String title = issue.optString("title", "(no title)");
                String state = issue.optString("state", "?");
                String url = issue.optString("html_url", "");
                String createdAt = issue.optString("created_at", "");
                String issueBody = issue.optString("body", "");
                // A 450-character body becomes its first 300 characters plus "...", while shorter
                // bodies are kept whole.
                String snippet = issueBody.length() > MAX_BODY_SNIPPET
                        ? issueBody.substring(0, MAX_BODY_SNIPPET) + "..."
                        : issueBody;
                sb.append("\n--- ").append(title)
                  .append(" [").append(state).append("] ---\n");
                sb.append("URL: ").append(url).append('\n');
                // Optional lines are dropped when empty, so an issue with no body prints only its
                // title, state and URL.
                if (!createdAt.isEmpty()) sb.append("Created: ").append(createdAt).append('\n');
                if (!snippet.isBlank()) sb.append(snippet.trim()).append('\n');
            }
            return sb.toString();
        } catch (JSONException e) {
            return "error: malformed JSON from GitHub Search API: " + e.getMessage();
        }
    }

    private static String apiBase() {
        String v = System.getenv("PAYARA_AI_GITHUB_API_URL");
        if (v == null || v.isEmpty()) v = System.getProperty("payara.ai.github.api.url");
        // An empty value counts as unset; the environment variable wins over the system property.
        if (v == null || v.isEmpty()) return DEFAULT_API_BASE;
        // Strips one trailing slash so that appending "/search/issues" does not leave a double
        // slash.
        return v.endsWith("/") ? v.substring(0, v.length() - 1) : v;
    }

    /** Optional auth token, preferring the namespaced env var over GitHub's. */
    static String githubToken() {
        String v = System.getenv("PAYARA_AI_GITHUB_TOKEN");
        if (v == null || v.isEmpty()) v = System.getProperty("payara.ai.github.token");
        if (v == null || v.isEmpty()) v = System.getenv("GITHUB_TOKEN");
        // Lookup order is the namespaced env var, then the system property, then GITHUB_TOKEN; the
        // first non-empty value is trimmed and returned.
        return (v == null || v.isEmpty()) ? null : v.trim();
    }
}
