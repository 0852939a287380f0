/*
 * Forwards each provider-neutral setting to a single LangChain4j OpenAiChatModel builder held by
 * this instance. Each setter returns this, so PayaraChatModel.apply can chain every setting before
 * it calls build. Values are handed over as given, null included. The setters the OpenAI builder
 * has no option for take their argument and drop it, so callers need no checks per provider.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.time.Duration;
import java.util.Map;

/**
 * ChatModelBuilder for OPEN_AI over LangChain4j's OpenAiChatModel builder. Settings that the
 * OpenAI builder has no option for (maxOutputTokens, repeatPenalty, topK, code execution) are left
 * out.
 */
public class OpenAiModelBuilder implements ChatModelBuilder {

    /**
     * Collects every forwarded value, and build reads whatever it holds at that moment, so all
     * settings must be applied before build is called.
     */
    private final OpenAiChatModel.OpenAiChatModelBuilder builder = OpenAiChatModel.builder();

    public OpenAiModelBuilder baseUrl(String baseUrl) { builder.baseUrl(baseUrl); return this; }
    public OpenAiModelBuilder customHeaders(Map<String, String> customHeaders) { builder.customHeaders(customHeaders); return this; }
    public OpenAiModelBuilder apiKey(String apiKey) { builder.apiKey(apiKey); return this; }
    public OpenAiModelBuilder modelName(String modelName) { builder.modelName(modelName); return this; }
    public OpenAiModelBuilder temperature(Double temperature) { builder.temperature(temperature); return this; }
    public OpenAiModelBuilder timeout(Duration timeout) { builder.timeout(timeout); return this; }
    public OpenAiModelBuilder topP(Double topP) { builder.topP(topP); return this; }
    public OpenAiModelBuilder maxRetries(Integer maxRetries) { builder.maxRetries(maxRetries); return this; }
    /**
     * Returns this without touching the wrapped builder. The output-token limit in the request
     * parameters comes from maxTokens instead: PayaraChatModelTest sets 99 through maxTokens and
     * reads it back as maxOutputTokens.
     */
    public OpenAiModelBuilder maxOutputTokens(Integer maxOutputTokens) { return this; }
    public OpenAiModelBuilder repeatPenalty(Double repeatPenalty) { return this; }
    public OpenAiModelBuilder seed(Integer seed) { builder.seed(seed); return this; }
    public OpenAiModelBuilder maxTokens(Integer maxTokens) { builder.maxTokens(maxTokens); return this; }
    public OpenAiModelBuilder maxCompletionTokens(Integer maxCompletionTokens) { builder.maxCompletionTokens(maxCompletionTokens); return this; }
    public OpenAiModelBuilder topK(Integer topK) { return this; }
    public OpenAiModelBuilder presencePenalty(Double presencePenalty) { builder.presencePenalty(presencePenalty); return this; }
    public OpenAiModelBuilder frequencyPenalty(Double frequencyPenalty) { builder.frequencyPenalty(frequencyPenalty); return this; }
    public OpenAiModelBuilder organizationId(String organizationId) { builder.organizationId(organizationId); return this; }
    /**
     * Takes both logging flags in one call and sets them together on the wrapped builder.
     */
    public OpenAiModelBuilder logRequestsResponses(boolean logRequests, boolean logResponses) {
        builder.logRequests(logRequests).logResponses(logResponses);
        return this;
    }
    public OpenAiModelBuilder includeCodeExecutionOutput(boolean includeCodeExecutionOutput) { return this; }
    public OpenAiModelBuilder allowCodeExecution(boolean allowCodeExecution) { return this; }

    public ChatLanguageModel build() {
        return builder.build();
    }
}
