package fish.payara.tools.ai.tools;

/**
 * Conversational agent: takes a user message and returns the full reply.
 */
public interface PayaraAgent {

    String chat(String message);
}
