/*
 * Narrows the generic builder so that it yields a LangChain4j StreamingChatLanguageModel,
 * redeclaring every setter with this interface as its return type. It mirrors the blocking builder
 * setting for setting.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.model.chat.StreamingChatLanguageModel;

import java.time.Duration;
import java.util.Map;

public interface ChatModelStreamingBuilder extends ChatModelBaseBuilder<StreamingChatLanguageModel> {

    /**
     * Covariant return types keep each chained call typed as ChatModelStreamingBuilder, so build
     * at the end of a chain yields the streaming model without a cast.
     */
    ChatModelStreamingBuilder baseUrl(String baseUrl);
    ChatModelStreamingBuilder customHeaders(Map<String, String> customHeaders);
    ChatModelStreamingBuilder apiKey(String apiKey);
    ChatModelStreamingBuilder modelName(String modelName);
    ChatModelStreamingBuilder temperature(Double temperature);
    ChatModelStreamingBuilder timeout(Duration timeout);
    ChatModelStreamingBuilder topP(Double topP);
    ChatModelStreamingBuilder maxRetries(Integer maxRetries);
    ChatModelStreamingBuilder maxOutputTokens(Integer maxOutputTokens);
    ChatModelStreamingBuilder repeatPenalty(Double repeatPenalty);
    ChatModelStreamingBuilder seed(Integer seed);
    ChatModelStreamingBuilder maxTokens(Integer maxTokens);
    ChatModelStreamingBuilder maxCompletionTokens(Integer maxCompletionTokens);
    ChatModelStreamingBuilder topK(Integer topK);
    ChatModelStreamingBuilder presencePenalty(Double presencePenalty);
    ChatModelStreamingBuilder frequencyPenalty(Double frequencyPenalty);
    ChatModelStreamingBuilder organizationId(String organizationId);
    ChatModelStreamingBuilder logRequestsResponses(boolean logRequests, boolean logResponses);
    ChatModelStreamingBuilder includeCodeExecutionOutput(boolean includeCodeExecutionOutput);
    ChatModelStreamingBuilder allowCodeExecution(boolean allowCodeExecution);
    /**
     * Overrides the generic build so the result is typed as StreamingChatLanguageModel.
     */
    StreamingChatLanguageModel build();
}
