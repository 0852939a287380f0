/*
 * Checks that a Markdown link after bold text becomes its label with the URL in parentheses, while
 * the bold's escape codes stay intact.
 */
package fish.payara.tools.ai;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarkdownToCmdHighlighterTest {

    @Test
    void aLinkAfterBoldKeepsTheBoldEscapes() {
        assertEquals("\u001B[1mbold\u001B[0m see docs (\u001B[34mhttp://x\u001B[0m)",
                MarkdownToCmdHighlighter.convertMdToAnsi("**bold** see [docs](http://x)"));
    }
}
