/*
 * Narrows the generic builder so that it yields a blocking LangChain4j ChatLanguageModel,
 * redeclaring every setter with this interface as its return type.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.model.chat.ChatLanguageModel;

import java.time.Duration;
import java.util.Map;

public interface ChatModelBuilder extends ChatModelBaseBuilder<ChatLanguageModel> {

    /**
     * Covariant return types keep each chained call typed as ChatModelBuilder, so a chain started
     * here still ends in a ChatLanguageModel from build without a cast.
     */
    ChatModelBuilder baseUrl(String baseUrl);
    ChatModelBuilder customHeaders(Map<String, String> customHeaders);
    ChatModelBuilder apiKey(String apiKey);
    ChatModelBuilder modelName(String modelName);
    ChatModelBuilder temperature(Double temperature);
    ChatModelBuilder timeout(Duration timeout);
    ChatModelBuilder topP(Double topP);
    ChatModelBuilder maxRetries(Integer maxRetries);
    ChatModelBuilder maxOutputTokens(Integer maxOutputTokens);
    ChatModelBuilder repeatPenalty(Double repeatPenalty);
    ChatModelBuilder seed(Integer seed);
    ChatModelBuilder maxTokens(Integer maxTokens);
    ChatModelBuilder maxCompletionTokens(Integer maxCompletionTokens);
    ChatModelBuilder topK(Integer topK);
    ChatModelBuilder presencePenalty(Double presencePenalty);
    ChatModelBuilder frequencyPenalty(Double frequencyPenalty);
    ChatModelBuilder organizationId(String organizationId);
    ChatModelBuilder logRequestsResponses(boolean logRequests, boolean logResponses);
    ChatModelBuilder includeCodeExecutionOutput(boolean includeCodeExecutionOutput);
    ChatModelBuilder allowCodeExecution(boolean allowCodeExecution);
    /**
     * Overrides the generic build so the result is typed as ChatLanguageModel.
     */
    ChatLanguageModel build();
}
