package fish.payara.tools.ai.lang;

/**
 * Generative AI providers that PayaraChatModel can build models for. PreferencesManager maps the
 * PAYARA_AI_PROVIDER setting onto these constant names.
 */
public enum GenAIProvider {
    OPEN_AI
}
