/*
 * Mirrors OpenAiModelBuilder for streaming replies, with one LangChain4j OpenAiStreamingChatModel
 * builder per instance receiving each forwarded setting. Every setter returns this, so
 * PayaraChatModel.apply runs the same chain of calls on it as on the non-streaming builder.
 * PayaraChatModel creates it only when streaming is switched on, after the non-streaming model is
 * already built.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.model.chat.StreamingChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.time.Duration;
import java.util.Map;

/**
 * ChatModelStreamingBuilder for OPEN_AI over LangChain4j's OpenAiStreamingChatModel builder.
 * Settings that the OpenAI streaming builder has no option for (maxRetries, maxOutputTokens,
 * repeatPenalty, topK, code execution) are left out.
 */
public class OpenAiStreamingModelBuilder implements ChatModelStreamingBuilder {

    /**
     * Holds the settings until build, so any setter called before build is reflected in the
     * streaming model it returns.
     */
    private final OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = OpenAiStreamingChatModel.builder();

    public OpenAiStreamingModelBuilder baseUrl(String baseUrl) { builder.baseUrl(baseUrl); return this; }
    public OpenAiStreamingModelBuilder customHeaders(Map<String, String> customHeaders) { builder.customHeaders(customHeaders); return this; }
    public OpenAiStreamingModelBuilder apiKey(String apiKey) { builder.apiKey(apiKey); return this; }
    public OpenAiStreamingModelBuilder modelName(String modelName) { builder.modelName(modelName); return this; }
    public OpenAiStreamingModelBuilder temperature(Double temperature) { builder.temperature(temperature); return this; }
    public OpenAiStreamingModelBuilder timeout(Duration timeout) { builder.timeout(timeout); return this; }
    public OpenAiStreamingModelBuilder topP(Double topP) { builder.topP(topP); return this; }
    /**
     * Unlike OpenAiModelBuilder.maxRetries, this one drops the value, so the retry setting reaches
     * only the non-streaming model.
     */
    public OpenAiStreamingModelBuilder maxRetries(Integer maxRetries) { return this; }
    public OpenAiStreamingModelBuilder maxOutputTokens(Integer maxOutputTokens) { return this; }
    public OpenAiStreamingModelBuilder repeatPenalty(Double repeatPenalty) { return this; }
    public OpenAiStreamingModelBuilder seed(Integer seed) { builder.seed(seed); return this; }
    public OpenAiStreamingModelBuilder maxTokens(Integer maxTokens) { builder.maxTokens(maxTokens); return this; }
    public OpenAiStreamingModelBuilder maxCompletionTokens(Integer maxCompletionTokens) { builder.maxCompletionTokens(maxCompletionTokens); return this; }
    public OpenAiStreamingModelBuilder topK(Integer topK) { return this; }
    public OpenAiStreamingModelBuilder presencePenalty(Double presencePenalty) { builder.presencePenalty(presencePenalty); return this; }
    public OpenAiStreamingModelBuilder frequencyPenalty(Double frequencyPenalty) { builder.frequencyPenalty(frequencyPenalty); return this; }
    public OpenAiStreamingModelBuilder organizationId(String organizationId) { builder.organizationId(organizationId); return this; }
    /**
     * Both flags are set in one call, so the streaming model logs requests and responses under the
     * same settings as the plain one.
     */
    public OpenAiStreamingModelBuilder logRequestsResponses(boolean logRequests, boolean logResponses) {
        builder.logRequests(logRequests).logResponses(logResponses);
        return this;
    }
    public OpenAiStreamingModelBuilder includeCodeExecutionOutput(boolean includeCodeExecutionOutput) { return this; }
    public OpenAiStreamingModelBuilder allowCodeExecution(boolean allowCodeExecution) { return this; }

    /**
     * Returns the StreamingChatLanguageModel that PayaraChatModel keeps as its streaming model.
     */
    public StreamingChatLanguageModel build() {
        return builder.build();
    }
}
