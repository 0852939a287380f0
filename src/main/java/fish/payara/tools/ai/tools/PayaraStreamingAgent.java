/*
 * Chat agent contract that streams its reply as a langchain4j TokenStream.
 */
package fish.payara.tools.ai.tools;

import dev.langchain4j.service.TokenStream;

public interface PayaraStreamingAgent {

    TokenStream chat(String message);
}
