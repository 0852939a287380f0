/*
 * Feeds JSON shaped like a GitHub Search API reply to PayaraIssueSearcher.formatResponse. It
 * checks the issue cap, body truncation, optional fields, and the messages for empty or malformed
 * input.
 */
package fish.payara.tools.ai.issues;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PayaraIssueSearcherTest {

    @Test
    void formatResponseCapsIssuesAndCutsLongBodies() {
        String body = "{\"total_count\": 132, \"items\": ["
                + "{\"title\": \"A\", \"state\": \"open\", \"html_url\": \"u1\", \"body\": \"" + "x".repeat(450) + "\"},"
                + "{\"title\": \"B\", \"state\": \"closed\", \"html_url\": \"u2\", \"created_at\": \"2025-01-01\"},"
                + "{\"title\": \"C\"}]}";
        // With a cap of 2, only A and B are printed, and the header reports 2 of the 132 total, so
        // C is left out.
        String formatted = PayaraIssueSearcher.formatResponse(body, 2);
        // A's 450-character body is cut to its first 300 characters, followed by three dots.
        assertTrue(formatted.startsWith("2 of 132 matching issue(s) in github.com/payara/Payara:\n\n--- A [open] ---\nURL: u1\n"
                + "x".repeat(300) + "...\n"), formatted);
        // B has no body, so its Created line follows the URL directly.
        assertTrue(formatted.contains("--- B [closed] ---\nURL: u2\nCreated: 2025-01-01\n"));
        assertFalse(formatted.contains("--- C"));
    }

    @Test
    void emptyAndMalformedResponses() {
        assertEquals("no matching issues found in payara/Payara", PayaraIssueSearcher.formatResponse("{\"total_count\": 0}", 5));
        assertEquals("no matching issues found in payara/Payara", PayaraIssueSearcher.formatResponse("{\"total_count\": 3, \"items\": []}", 5));
        assertEquals("error: empty response from GitHub", PayaraIssueSearcher.formatResponse(" ", 5));
        assertTrue(PayaraIssueSearcher.formatResponse("<html>", 5).startsWith("error: malformed JSON from GitHub Search API"));
    }
}
