/*
 * Reads AI provider settings from environment variables first and JVM system properties second,
 * through one instance that is created on first use and then shared. Each getter pairs an
 * environment name with a property name and passes both to a typed helper that parses the string.
 * A value that does not parse becomes null, false or a default rather than an exception. Only the
 * provider, model name, chat history flag and history limit have explicit defaults. Every setting
 * except custom headers is read again on each call; custom headers are parsed once into an
 * instance map and then reused.
 */
package fish.payara.tools.ai.lang;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class PreferencesManager {
    private static final String API_KEY_ENV = "PAYARA_AI_API_KEY";
    private static final String API_KEY_SYS_PROP = "payara.ai.api.key";

    private static final String PROVIDER_LOCATION_ENV = "PAYARA_AI_PROVIDER_LOCATION";
    private static final String PROVIDER_LOCATION_SYS_PROP = "payara.ai.provider.location";

    private static final String PROVIDER_ENV = "PAYARA_AI_PROVIDER";
    private static final String PROVIDER_SYS_PROP = "payara.ai.provider";

    private static final String MODEL_ENV = "PAYARA_AI_MODEL";
    private static final String MODEL_SYS_PROP = "payara.ai.model";

    private static final String TEMPERATURE_ENV = "PAYARA_AI_TEMPERATURE";
    private static final String TEMPERATURE_SYS_PROP = "payara.ai.temperature";

    private static final String TOP_P_ENV = "PAYARA_AI_TOP_P";
    private static final String TOP_P_SYS_PROP = "payara.ai.topP";

    private static final String STREAM_ENV = "PAYARA_AI_STREAM";
    private static final String STREAM_SYS_PROP = "payara.ai.stream";

    private static final String TIMEOUT_ENV = "PAYARA_AI_TIMEOUT";
    private static final String TIMEOUT_SYS_PROP = "payara.ai.timeout";

    private static final String LOG_REQUESTS_ENV = "PAYARA_AI_LOG_REQUESTS";
    private static final String LOG_REQUESTS_SYS_PROP = "payara.ai.log.requests";

    private static final String LOG_RESPONSES_ENV = "PAYARA_AI_LOG_RESPONSES";
    private static final String LOG_RESPONSES_SYS_PROP = "payara.ai.log.responses";

    private static final String REPEAT_PENALTY_ENV = "PAYARA_AI_REPEAT_PENALTY";
    private static final String REPEAT_PENALTY_SYS_PROP = "payara.ai.repeatPenalty";

    private static final String ORGANIZATION_ID_ENV = "PAYARA_AI_ORGANIZATION_ID";
    private static final String ORGANIZATION_ID_SYS_PROP = "payara.ai.organizationId";

    private static final String TOP_K_ENV = "PAYARA_AI_TOP_K";
    private static final String TOP_K_SYS_PROP = "payara.ai.topK";

    private static final String MAX_TOKENS_ENV = "PAYARA_AI_MAX_TOKENS";
    private static final String MAX_TOKENS_SYS_PROP = "payara.ai.maxTokens";

    private static final String MAX_COMPLETION_TOKENS_ENV = "PAYARA_AI_MAX_COMPLETION_TOKENS";
    private static final String MAX_COMPLETION_TOKENS_SYS_PROP = "payara.ai.maxCompletionTokens";

    private static final String MAX_OUTPUT_TOKENS_ENV = "PAYARA_AI_MAX_OUTPUT_TOKENS";
    private static final String MAX_OUTPUT_TOKENS_SYS_PROP = "payara.ai.maxOutputTokens";

    private static final String PRESENCE_PENALTY_ENV = "PAYARA_AI_PRESENCE_PENALTY";
    private static final String PRESENCE_PENALTY_SYS_PROP = "payara.ai.presencePenalty";

    private static final String FREQUENCY_PENALTY_ENV = "PAYARA_AI_FREQUENCY_PENALTY";
    private static final String FREQUENCY_PENALTY_SYS_PROP = "payara.ai.frequencyPenalty";

    private static final String CUSTOM_HEADERS_ENV = "PAYARA_AI_CUSTOM_HEADERS";
    private static final String CUSTOM_HEADERS_SYS_PROP = "payara.ai.customHeaders";

    private static final String SEED_ENV = "PAYARA_AI_SEED";
    private static final String SEED_SYS_PROP = "payara.ai.seed";

    private static final String ALLOW_CODE_EXECUTION_ENV = "PAYARA_AI_ALLOW_CODE_EXECUTION";
    private static final String ALLOW_CODE_EXECUTION_SYS_PROP = "payara.ai.allowCodeExecution";

    private static final String INCLUDE_CODE_EXECUTION_OUTPUT_ENV = "PAYARA_AI_INCLUDE_CODE_EXECUTION_OUTPUT";
    private static final String INCLUDE_CODE_EXECUTION_OUTPUT_SYS_PROP = "payara.ai.includeCodeExecutionOutput";

    private static final String MAX_RETRIES_ENV = "PAYARA_AI_MAX_RETRIES";
    private static final String MAX_RETRIES_SYS_PROP = "payara.ai.maxRetries";

    private static final String CHAT_HISTORY_ENV = "PAYARA_AI_CHAT_HISTORY";
    private static final String CHAT_HISTORY_SYS_PROP = "payara.ai.chat.history";
    /**
     * Chat history stays off unless a setting is present.
     */
    private static final boolean CHAT_HISTORY_DEFAULT_VALUE = false;

    private static final String CHAT_HISTORY_LIMIT_ENV = "PAYARA_AI_CHAT_HISTORY_LIMIT";
    private static final String CHAT_HISTORY_LIMIT_SYS_PROP = "payara.ai.chat.history.limit";
    /**
     * Used both when the limit is unset and when it does not parse as an integer.
     */
    private static final int CHAT_HISTORY_LIMIT_DEFAULT_VALUE = 3;

    /**
     * An empty map means either that nothing has been parsed yet or that no headers are
     * configured, so in the second case the lookup is repeated on every call.
     */
    private Map<String, String> headerKeyValueMap = new HashMap<>();

    private static PreferencesManager instance;

    private PreferencesManager() {
    }

    /**
     * The instance is created on the first call and returned unchanged on every later call.
     */
    public static PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    public String getApiKey() {
        return getEnvOrProperty(API_KEY_ENV, API_KEY_SYS_PROP);
    }

    public String getProviderLocation() {
        return getEnvOrProperty(PROVIDER_LOCATION_ENV, PROVIDER_LOCATION_SYS_PROP);
    }

    /**
     * Enum valueOf is case-sensitive, so the value must match a constant name exactly. "OPEN_AI"
     * works, while "open_ai" prints a message to stderr and falls back to OPEN_AI.
     */
    public GenAIProvider getProvider() {
        String providerName = getEnvOrProperty(PROVIDER_ENV, PROVIDER_SYS_PROP);
        if (providerName == null || providerName.isEmpty()) {
            return GenAIProvider.OPEN_AI;
        }

        try {
            return GenAIProvider.valueOf(providerName);
        } catch (IllegalArgumentException e) {
            System.err.println("Unknown provider: " + providerName + ". Falling back to default.");
            return GenAIProvider.OPEN_AI;
        }
    }

    /**
     * An unset or empty setting yields "gpt-4o-mini".
     */
    public String getModelName() {
        String modelName = getEnvOrProperty(MODEL_ENV, MODEL_SYS_PROP);
        if (modelName == null || modelName.isEmpty()) {
            return "gpt-4o-mini";
        }
        return modelName;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" reads as
     * false, and so does an unset value.
     */
    public Boolean isStream() {
        return getBooleanEnvOrProperty(STREAM_ENV, STREAM_SYS_PROP);
    }

    public Double getTemperature() {
        return getDoubleEnvOrProperty(TEMPERATURE_ENV, TEMPERATURE_SYS_PROP);
    }

    public Double getTopP() {
        return getDoubleEnvOrProperty(TOP_P_ENV, TOP_P_SYS_PROP);
    }

    /**
     * Parsed as a whole integer, with no unit applied here. A value such as "30s" fails to parse
     * and yields null.
     */
    public Integer getTimeout() {
        return getIntegerEnvOrProperty(TIMEOUT_ENV, TIMEOUT_SYS_PROP);
    }

    public Boolean isLogRequests() {
        return getBooleanEnvOrProperty(LOG_REQUESTS_ENV, LOG_REQUESTS_SYS_PROP);
    }

    public Boolean isLogResponses() {
        return getBooleanEnvOrProperty(LOG_RESPONSES_ENV, LOG_RESPONSES_SYS_PROP);
    }

    public Double getRepeatPenalty() {
        return getDoubleEnvOrProperty(REPEAT_PENALTY_ENV, REPEAT_PENALTY_SYS_PROP);
    }

    public String getOrganizationId() {
        return getEnvOrProperty(ORGANIZATION_ID_ENV, ORGANIZATION_ID_SYS_PROP);
    }

    public Integer getTopK() {
        return getIntegerEnvOrProperty(TOP_K_ENV, TOP_K_SYS_PROP);
    }

    public Integer getMaxTokens() {
        return getIntegerEnvOrProperty(MAX_TOKENS_ENV, MAX_TOKENS_SYS_PROP);
    }

    public Integer getMaxCompletionTokens() {
        return getIntegerEnvOrProperty(MAX_COMPLETION_TOKENS_ENV, MAX_COMPLETION_TOKENS_SYS_PROP);
    }

    public Integer getMaxOutputTokens() {
        return getIntegerEnvOrProperty(MAX_OUTPUT_TOKENS_ENV, MAX_OUTPUT_TOKENS_SYS_PROP);
    }

    public Double getPresencePenalty() {
        return getDoubleEnvOrProperty(PRESENCE_PENALTY_ENV, PRESENCE_PENALTY_SYS_PROP);
    }

    public Double getFrequencyPenalty() {
        return getDoubleEnvOrProperty(FREQUENCY_PENALTY_ENV, FREQUENCY_PENALTY_SYS_PROP);
    }

    public Integer getSeed() {
        return getIntegerEnvOrProperty(SEED_ENV, SEED_SYS_PROP);
    }

    /**
     * The helper never returns null, so unboxing to a primitive boolean cannot throw here.
     */
    public boolean isAllowCodeExecution() {
        return getBooleanEnvOrProperty(ALLOW_CODE_EXECUTION_ENV, ALLOW_CODE_EXECUTION_SYS_PROP);
    }

    public boolean isIncludeCodeExecutionOutput() {
        return getBooleanEnvOrProperty(INCLUDE_CODE_EXECUTION_OUTPUT_ENV, INCLUDE_CODE_EXECUTION_OUTPUT_SYS_PROP);
    }

    public Integer getMaxRetries() {
        return getIntegerEnvOrProperty(MAX_RETRIES_ENV, MAX_RETRIES_SYS_PROP);
    }

    public boolean isChatHistoryEnabled() {
        return getBooleanEnvOrProperty(CHAT_HISTORY_ENV, CHAT_HISTORY_SYS_PROP, CHAT_HISTORY_DEFAULT_VALUE);
    }

    /**
     * An unset or non-numeric limit yields 3.
     */
    public Integer getChatHistoryLimit() {
        return getIntegerEnvOrProperty(CHAT_HISTORY_LIMIT_ENV, CHAT_HISTORY_LIMIT_SYS_PROP, CHAT_HISTORY_LIMIT_DEFAULT_VALUE);
    }

    public Map<String, String> getCustomHeaders() {
        // Parsing happens only while the cache is empty. Once it holds entries, later changes to
        // the property are not picked up.
        if(headerKeyValueMap.isEmpty()) {
            String headers = getEnvOrProperty(CUSTOM_HEADERS_ENV, CUSTOM_HEADERS_SYS_PROP);
            if (headers != null && !headers.isEmpty()) {
                // Expected format: name1=value1;name2=value2
                headerKeyValueMap = Arrays.stream(headers.split("\\s*;\\s*"))
                        .map(entry -> entry.split("\\s*=\\s*", 2))
                        .collect(Collectors.toMap(arr -> arr[0], arr -> arr[1]));
            }
        }
        return headerKeyValueMap;
    }

    /**
     * An empty environment variable counts as unset and falls through to the system property. For
     * example, PAYARA_AI_MODEL="" with payara.ai.model=llama3 yields "llama3". The property itself
     * may still be null or empty.
     */
    private static String getEnvOrProperty(String envName, String propertyName) {
        String value = System.getenv(envName);
        if (value == null || value.isEmpty()) {
            value = System.getProperty(propertyName);
        }
        return value;
    }

    /**
     * Double.valueOf trims surrounding whitespace, so " 0.7 " parses as 0.7. An empty property
     * string throws NumberFormatException, which is mapped to null.
     */
    private static Double getDoubleEnvOrProperty(String envName, String propertyName) {
        String value = getEnvOrProperty(envName, propertyName);
        if (value != null) {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Integer.valueOf does not trim and rejects decimals, so " 5 " and "5.0" both yield null.
     */
    private static Integer getIntegerEnvOrProperty(String envName, String propertyName) {
        String value = getEnvOrProperty(envName, propertyName);
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The default covers both a missing value and one that does not parse, so "abc" yields
     * defaultValue just as an unset value does.
     */
    private static Integer getIntegerEnvOrProperty(String envName, String propertyName, Integer defaultValue) {
        String value = getEnvOrProperty(envName, propertyName);
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * An unset value returns false rather than null, so callers cannot tell "unset" apart from
     * "false".
     */
    private static Boolean getBooleanEnvOrProperty(String envName, String propertyName) {
        String value = getEnvOrProperty(envName, propertyName);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return false;
    }

    /**
     * The default applies only when nothing is set. A value that is set but not "true", such as
     * "yes", gives false even when the default is true.
     */
    private static Boolean getBooleanEnvOrProperty(String envName, String propertyName, boolean defaultValue) {
        String value = getEnvOrProperty(envName, propertyName);
        if (value != null) {
            return Boolean.valueOf(value);
        }
        return defaultValue;
    }
}
