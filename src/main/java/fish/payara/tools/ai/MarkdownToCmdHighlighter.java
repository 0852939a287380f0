/*
 * Turns a subset of Markdown in model replies into ANSI terminal escape sequences by running a
 * fixed series of regex rewrites over the whole string. Each rewrite removes the Markdown marker
 * and wraps the text in a style code followed by the reset code. Order matters: bold, code and
 * heading codes are inserted before links are matched, which is why the link pattern must not
 * match inside escape sequences.
 */
package fish.payara.tools.ai;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownToCmdHighlighter {
    private static final String RESET = "\u001B[0m";
    private static final String BOLD = "\u001B[1m";
    private static final String UNDERLINE = "\u001B[4m";
    private static final String BLUE = "\u001B[34m";
    private static final String YELLOW = "\u001B[33m";
    private static final String DIM = "\u001B[2m";
    private static final String GREY = "\u001B[90m";

    public static String convertMdToAnsi(String input) {
        String result = input;

        // Headings
        result = result.replaceAll("(?m)^###### (.*?)$", BOLD + DIM + "$1" + RESET);
        // Multiline mode lets ^ and $ match at every line. Levels one to three get bold underline,
        // four gets bold, and five and six get bold dim. For example, "## Setup" becomes BOLD,
        // UNDERLINE, "Setup", RESET.
        result = result.replaceAll("(?m)^##### (.*?)$", BOLD + DIM + "$1" + RESET);
        result = result.replaceAll("(?m)^#### (.*?)$", BOLD + "$1" + RESET);
        result = result.replaceAll("(?m)^### (.*?)$", BOLD + UNDERLINE + "$1" + RESET);

        result = result.replaceAll("(?m)^## (.*?)$", BOLD + UNDERLINE + "$1" + RESET);
        result = result.replaceAll("(?m)^# (.*?)$", BOLD + UNDERLINE + "$1" + RESET);

        // Any line made only of three or more dashes becomes a fixed 40-dash grey rule.
        result = result.replaceAll("(?m)^---+$", GREY + "----------------------------------------" + RESET);
        // Lazy matching pairs each "**" with the next one on the same line, since . does not cross
        // line breaks, so "**a** and **b**" gives two bold spans.
        result = result.replaceAll("\\*\\*(.*?)\\*\\*", BOLD + "$1" + RESET);
        result = result.replaceAll("`(.*?)`", YELLOW + "$1" + RESET);

        // The lookbehind skips the "[" of an escape code inserted above.
        Pattern linkPattern = Pattern.compile("(?<!\u001B)\\[(.*?)\\]\\((.*?)\\)");
        Matcher matcher = linkPattern.matcher(result);
        StringBuffer linkBuffer = new StringBuffer();

        while (matcher.find()) {
            String text = matcher.group(1);
            String url = matcher.group(2);
            // quoteReplacement keeps a "$" or "\" in the link text or target from being read as a
            // group reference. For example, "[guide](setup.md)" becomes "guide (", BLUE,
            // "setup.md", RESET, ")".
            matcher.appendReplacement(linkBuffer,
                    Matcher.quoteReplacement(text + " (" + BLUE + url + RESET + ")"));
        }
        matcher.appendTail(linkBuffer);
        result = linkBuffer.toString();

        // Lines starting with "> " lose the marker and turn grey.
        result = result.replaceAll("(?m)^> (.*?)$", GREY + "$1" + RESET);

        return result;
    }
}
