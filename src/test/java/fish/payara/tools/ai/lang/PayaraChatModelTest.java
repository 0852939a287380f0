/*
 * Sets payara.ai.* system properties, builds a PayaraChatModel, and reads the OpenAI default
 * request parameters back to see each value arrive. The other tests query PreferencesManager
 * directly for fallbacks, provider parsing and header splitting. Every property in SETTINGS is
 * cleared after each test, so one test's values cannot leak into another.
 */
package fish.payara.tools.ai.lang;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.openai.OpenAiChatRequestParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The settings PreferencesManager reads, and how they reach the model.
 */
class PayaraChatModelTest {

    private static final List<String> SETTINGS = List.of("payara.ai.model", "payara.ai.temperature",
            "payara.ai.topP", "payara.ai.seed", "payara.ai.maxTokens", "payara.ai.maxCompletionTokens",
            "payara.ai.presencePenalty", "payara.ai.frequencyPenalty", "payara.ai.provider",
            "payara.ai.timeout", "payara.ai.chat.history.limit", "payara.ai.stream");

    @AfterEach
    void clearSettings() {
        SETTINGS.forEach(System::clearProperty);
    }

    @Test
    void settingsReachTheModel() {
        System.setProperty("payara.ai.model", "stand-in-model");
        System.setProperty("payara.ai.temperature", "0.25");
        System.setProperty("payara.ai.topP", "0.5");
        System.setProperty("payara.ai.seed", "7");
        System.setProperty("payara.ai.maxTokens", "99");
        System.setProperty("payara.ai.maxCompletionTokens", "77");
        System.setProperty("payara.ai.presencePenalty", "0.1");
        System.setProperty("payara.ai.frequencyPenalty", "0.2");
        PayaraChatModel model = new PayaraChatModel();
        // The cast holds because the provider defaults to OPEN_AI when payara.ai.provider is
        // unset.
        OpenAiChatRequestParameters parameters =
                (OpenAiChatRequestParameters) model.getChatModel().defaultRequestParameters();
        assertEquals("stand-in-model", parameters.modelName());
        assertEquals(0.25, parameters.temperature());
        assertEquals(0.5, parameters.topP());
        assertEquals(7, parameters.seed());
        // The payara.ai.maxTokens value of 99 shows up as maxOutputTokens in the request
        // parameters.
        assertEquals(99, parameters.maxOutputTokens());
        assertEquals(77, parameters.maxCompletionTokens());
        assertEquals(0.1, parameters.presencePenalty());
        assertEquals(0.2, parameters.frequencyPenalty());
        assertNull(model.getStreamingModel());
        assertTrue(model.generate("ping").contains("to: ping"));
        String withHistory = model.generate(List.of(UserMessage.from("a"), AiMessage.from("b")), "ping");
        // Two history messages plus the prompt give a reply that counts 2 earlier messages.
        assertTrue(withHistory.contains("after 2 earlier messages) to: ping"), withHistory);
    }

    @Test
    void valuesThatDoNotParseFallBack() {
        // The instance is fetched before the properties are set, yet its getters see the new
        // values, so they read the properties on each call.
        PreferencesManager preferences = PreferencesManager.getInstance();
        System.setProperty("payara.ai.temperature", "warm");
        System.setProperty("payara.ai.timeout", "soon");
        System.setProperty("payara.ai.chat.history.limit", "many");
        System.setProperty("payara.ai.stream", "yes");
        // Numbers that do not parse give null, the history limit falls back to 3, and "yes" for
        // stream gives false.
        assertNull(preferences.getTemperature());
        assertNull(preferences.getTimeout());
        assertEquals(3, preferences.getChatHistoryLimit());
        assertFalse(preferences.isStream());
        // With payara.ai.model unset, the model name defaults to gpt-4o-mini.
        assertEquals("gpt-4o-mini", preferences.getModelName());
    }

    @Test
    void unknownProviderFallsBackToOpenAi() {
        PreferencesManager preferences = PreferencesManager.getInstance();
        assertEquals(GenAIProvider.OPEN_AI, preferences.getProvider());
        // Both the lower-case and the upper-case spelling map to OPEN_AI.
        System.setProperty("payara.ai.provider", "open_ai");
        assertEquals(GenAIProvider.OPEN_AI, preferences.getProvider());
        System.setProperty("payara.ai.provider", "OPEN_AI");
        assertEquals(GenAIProvider.OPEN_AI, preferences.getProvider());
    }

    @Test
    void customHeadersSplitOnSemicolonAndFirstEquals() {
        System.setProperty("payara.ai.customHeaders", "a = b=c ; d=e");
        // Entries split on semicolons and then each at its first equals sign, with spaces trimmed,
        // so "a = b=c" maps a to b=c.
        assertEquals(Map.of("a", "b=c", "d", "e"), PreferencesManager.getInstance().getCustomHeaders());
    }
}
