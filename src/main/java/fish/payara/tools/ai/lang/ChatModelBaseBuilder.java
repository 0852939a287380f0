/*
 * Declares a generic fluent builder for chat models: each setter takes one setting and returns a
 * builder so calls can be chained, and build turns the collected settings into a model of type T.
 */
package fish.payara.tools.ai.lang;

import java.time.Duration;
import java.util.Map;

public interface ChatModelBaseBuilder<T> {

    ChatModelBaseBuilder<T> baseUrl(String baseUrl);
    ChatModelBaseBuilder<T> customHeaders(Map<String, String> customHeaders);
    ChatModelBaseBuilder<T> apiKey(String apiKey);
    ChatModelBaseBuilder<T> modelName(String modelName);
    ChatModelBaseBuilder<T> temperature(Double temperature);
    ChatModelBaseBuilder<T> timeout(Duration timeout);
    ChatModelBaseBuilder<T> topP(Double topP);
    ChatModelBaseBuilder<T> maxRetries(Integer maxRetries);
    ChatModelBaseBuilder<T> maxOutputTokens(Integer maxOutputTokens);
    ChatModelBaseBuilder<T> repeatPenalty(Double repeatPenalty);
    ChatModelBaseBuilder<T> seed(Integer seed);
    ChatModelBaseBuilder<T> maxTokens(Integer maxTokens);
    ChatModelBaseBuilder<T> maxCompletionTokens(Integer maxCompletionTokens);
    ChatModelBaseBuilder<T> topK(Integer topK);
    ChatModelBaseBuilder<T> presencePenalty(Double presencePenalty);
    ChatModelBaseBuilder<T> frequencyPenalty(Double frequencyPenalty);
    ChatModelBaseBuilder<T> organizationId(String organizationId);
    /**
     * Request and response logging are set together in a single call, so setting one flag means
     * passing the other as well.
     */
    ChatModelBaseBuilder<T> logRequestsResponses(boolean logRequests, boolean logResponses);
    ChatModelBaseBuilder<T> includeCodeExecutionOutput(boolean includeCodeExecutionOutput);
    ChatModelBaseBuilder<T> allowCodeExecution(boolean allowCodeExecution);
    /**
     * The type parameter fixes what the whole chain finally yields, letting one set of setter
     * names serve more than one model type.
     */
    T build();
}
