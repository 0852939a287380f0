/*
 * Reads the provider and every generation setting from PreferencesManager in the constructor and
 * turns them into a LangChain4j chat model through that provider's builder. When streaming is on,
 * the same apply step fills a second builder, so both models share one configuration. The generate
 * methods send either a lone prompt or a copy of a history followed by the prompt to the
 * non-streaming model, and return the reply text.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.StreamingChatLanguageModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat model of the configured provider, built from the settings PreferencesManager reads. The
 * streaming model is built only when PAYARA_AI_STREAM is true, and is null otherwise.
 */
public class PayaraChatModel {

    /**
     * Built once in the constructor, so settings changed later take effect only in a newly created
     * PayaraChatModel.
     */
    private final ChatLanguageModel chatModel;
    private final StreamingChatLanguageModel streamingModel;

    public PayaraChatModel() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        GenAIProvider provider = preferences.getProvider();
        // A switch expression over the enum must cover each constant, so a new GenAIProvider value
        // will not compile until it gets a builder here and in the streaming switch below.
        ChatModelBuilder builder = switch (provider) {
            case OPEN_AI -> new OpenAiModelBuilder();
        };
        chatModel = apply(builder, preferences).build();
        if (preferences.isStream()) {
            ChatModelStreamingBuilder streamingBuilder = switch (provider) {
                case OPEN_AI -> new OpenAiStreamingModelBuilder();
            };
            streamingModel = apply(streamingBuilder, preferences).build();
        } else {
            // A final field must be assigned on every path, so callers get null from
            // getStreamingModel when streaming is off.
            streamingModel = null;
        }
    }

    /**
     * Applies every setting; the timeout is taken in seconds.
     */
    private static <B extends ChatModelBaseBuilder<?>> B apply(B builder, PreferencesManager preferences) {
        builder.baseUrl(preferences.getProviderLocation());
        builder.customHeaders(preferences.getCustomHeaders());
        builder.apiKey(preferences.getApiKey());
        builder.modelName(preferences.getModelName());
        builder.temperature(preferences.getTemperature());
        builder.topP(preferences.getTopP());
        // Duration.ofSeconds takes a long, so unboxing a null timeout would throw. The check skips
        // the call when the timeout is unset or did not parse. A value of 30 becomes a 30-second
        // timeout.
        if (preferences.getTimeout() != null) {
            builder.timeout(Duration.ofSeconds(preferences.getTimeout()));
        }
        builder.maxRetries(preferences.getMaxRetries());
        builder.maxOutputTokens(preferences.getMaxOutputTokens());
        builder.repeatPenalty(preferences.getRepeatPenalty());
        builder.seed(preferences.getSeed());
        builder.maxTokens(preferences.getMaxTokens());
        builder.maxCompletionTokens(preferences.getMaxCompletionTokens());
        builder.topK(preferences.getTopK());
        builder.presencePenalty(preferences.getPresencePenalty());
        builder.frequencyPenalty(preferences.getFrequencyPenalty());
        builder.organizationId(preferences.getOrganizationId());
        builder.logRequestsResponses(preferences.isLogRequests(), preferences.isLogResponses());
        builder.includeCodeExecutionOutput(preferences.isIncludeCodeExecutionOutput());
        builder.allowCodeExecution(preferences.isAllowCodeExecution());
        return builder;
    }

    public ChatLanguageModel getChatModel() {
        return chatModel;
    }

    public StreamingChatLanguageModel getStreamingModel() {
        return streamingModel;
    }

    public String generate(String prompt) {
        return chatModel.chat(prompt);
    }

    /**
     * Sends the history followed by the prompt as the newest user message.
     */
    public String generate(List<ChatMessage> history, String prompt) {
        // The copy leaves the caller's list unchanged and also accepts an immutable list such as
        // List.of. With two history messages, the model receives three.
        List<ChatMessage> messages = new ArrayList<>(history);
        messages.add(UserMessage.from(prompt));
        return chatModel.chat(messages).aiMessage().text();
    }
}
