/*
 * Runs the assistant's conversation with the configured chat model in two ways. The chat methods
 * pass a question to tool-calling agents that langchain4j AiServices builds over shared tool
 * objects and an optional shared message window. The query path instead asks the model to map a
 * question to server resources, then turns its JSON reply into a marker string such as "ENDPOINT
 * ...", "MBEAN ...", "DOMAIN_XML" or "SERVER_LOG", or into a bare asadmin command. Callers test
 * that string with the is methods, split it with the get methods, fetch the data themselves and
 * pass it to the matching process method. The process methods share a message list of their own,
 * separate from the agents' memory.
 */
package fish.payara.tools.ai;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.TokenStream;

import fish.payara.tools.ai.diagnostics.DiagnosticsTools;
import fish.payara.tools.ai.lang.PayaraChatModel;
import fish.payara.tools.ai.lang.PreferencesManager;
import fish.payara.tools.ai.maven.PayaraMicroMavenTools;
import fish.payara.tools.ai.maven.PayaraServerMavenTools;
import fish.payara.tools.ai.rag.PayaraDocsIndex;
import fish.payara.tools.ai.source.ProjectSourceTools;
import fish.payara.tools.ai.starter.PayaraStarterTools;
import fish.payara.tools.ai.tools.DefaultPayaraDataSource;
import fish.payara.tools.ai.tools.PayaraAgent;
import fish.payara.tools.ai.tools.PayaraDataSource;
import fish.payara.tools.ai.tools.PayaraServerTools;
import fish.payara.tools.ai.tools.PayaraStreamingAgent;
import fish.payara.tools.ai.upgrade.JakartaUpgradeTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayaraAIAgent {

    /**
     * These are the JSON keys indexQuery tells the model to use. query checks them in this order,
     * and the first key present decides the result.
     */
    private static final String REQUEST_ASADMIN_DOC = "REQUEST_ASADMIN_DOC";
    private static final String REQUEST_MONITORING_ENDPOINT = "REQUEST_MONITORING_ENDPOINT";
    private static final String REQUEST_JMX_MBEAN = "REQUEST_JMX_MBEAN";
    private static final String REQUEST_DOMAIN_XML = "REQUEST_DOMAIN_XML";
    private static final String REQUEST_SERVER_LOG = "REQUEST_SERVER_LOG";
    private final PayaraChatModel model;
    private static final Logger logger = LoggerFactory.getLogger(PayaraAIAgent.class);
    private final File[] adocFiles;
    /**
     * Loaded once, at class initialization, from the classpath. A missing or unreadable resource
     * yields an empty string, so that prompt section is simply empty.
     */
    private static final String ASADMIN_COMMAND_CONTENT = loadResourceContent("doc-index.adoc");
    private static final String MONITORING_ENDPOINTS = loadResourceContent("endpoint-index.adoc");
    /**
     * Used only by the process methods. Each call appends the user's question and the reply, but
     * not the prompt with the fetched data, so later calls see earlier turns without that data
     * being sent again.
     */
    private final List<ChatMessage> messageHistory = new ArrayList<>();

    private final PayaraAgent agent;
    private final PayaraStreamingAgent streamingAgent;

    public PayaraAIAgent() throws Exception {
        // The docs are loaded first because PayaraServerTools below takes the file list.
        adocFiles = loadDocs();
        model = new PayaraChatModel();

        // The same tool objects the MCP server wires; the docs index builds in the background.
        PayaraDataSource dataSource = new DefaultPayaraDataSource();
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        // The index covers the same temporary folder that loadDocs clones into, and is given a
        // JSON file path beside that folder.
        PayaraDocsIndex docsIndex = PayaraDocsIndex.buildAsync(List.of(new File(tmpDir, "payara-docs")),
                new File(tmpDir, "payara-docs-index.json").toPath());
        Object[] tools = {new PayaraServerTools(dataSource, adocFiles, docsIndex), new DiagnosticsTools(dataSource),
                new ProjectSourceTools(), new JakartaUpgradeTools(), new PayaraMicroMavenTools(),
                new PayaraServerMavenTools(), new PayaraStarterTools()};
        // One memory serves both agents, so switching streaming on or off keeps the conversation.
        PreferencesManager preferences = PreferencesManager.getInstance();
        // A null memory means chat history is off, and each agent is then built without chat
        // memory.
        MessageWindowChatMemory memory = preferences.isChatHistoryEnabled()
                ? MessageWindowChatMemory.withMaxMessages(preferences.getChatHistoryLimit()) : null;

        AiServices<PayaraAgent> agentBuilder = AiServices.builder(PayaraAgent.class)
                .chatLanguageModel(model.getChatModel()).tools(tools);
        agent = (memory == null ? agentBuilder : agentBuilder.chatMemory(memory)).build();
        // A model without streaming support leaves streamingAgent null, which isStreamingAvailable
        // reports.
        if (model.getStreamingModel() == null) {
            streamingAgent = null;
        } else {
            AiServices<PayaraStreamingAgent> streamingBuilder = AiServices.builder(PayaraStreamingAgent.class)
                    .streamingChatLanguageModel(model.getStreamingModel()).tools(tools);
            streamingAgent = (memory == null ? streamingBuilder : streamingBuilder.chatMemory(memory)).build();
        }
    }

    public boolean isStreamingAvailable() {
        return streamingAgent != null;
    }

    /**
     * Answers through the model and its tools; a non-empty project name goes along with the question.
     */
    public String chat(String question, String projectName) {
        return agent.chat(withProject(question, projectName));
    }

    /**
     * Requires isStreamingAvailable() to be true, because streamingAgent is null otherwise.
     */
    public TokenStream chatStream(String question, String projectName) {
        return streamingAgent.chat(withProject(question, projectName));
    }

    private static String withProject(String question, String projectName) {
        return projectName == null || projectName.isEmpty() ? question : "Project: " + projectName + "\n" + question;
    }

    public String query(String userQuery, String projectName) throws Exception {

        // Each call reconnects to JMX to list the MBean groups. If that fails, this section is
        // empty, because getParentNodes logs the error and returns what it has.
        String prompt = indexQuery(ASADMIN_COMMAND_CONTENT, MONITORING_ENDPOINTS, String.join("\n", JMXClient.getParentNodes()), userQuery);

        String response = model.generate(prompt);

        // Strips a Markdown code fence the model may wrap around the JSON. For
        // "```json\n{...}\n```", the substring from 7 to length minus 3 leaves "\n{...}\n", with
        // only line breaks around the object.
        if (response.startsWith("```json")) {
            response = response.substring(7, response.length() - 3);
        } else if (response.startsWith("```")) {
            response = response.substring(3, response.length() - 3);
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Process REQUEST_ASADMIN_DOC if exists
            if (jsonObject.has(REQUEST_ASADMIN_DOC)) {
                System.out.println("REQUEST_ASADMIN_DOC : " + jsonObject.getJSONArray(REQUEST_ASADMIN_DOC));

                StringBuilder sb = new StringBuilder();
                // Each requested command name is compared with file names minus ".adoc", so
                // "ping-connection-pool" picks ping-connection-pool.adoc. Names with no matching
                // file add nothing, so the docs text may be empty.
                for (int i = 0; i < jsonObject.getJSONArray(REQUEST_ASADMIN_DOC).length(); i++) {
                    String doc = jsonObject.getJSONArray(REQUEST_ASADMIN_DOC).getString(i);
                    for (File adocFile : adocFiles) {
                        String adocFileName = adocFile.getName().replace(".adoc", "");
                        if (adocFileName.equals(doc)) {
                            // new String without a charset decodes the file with the platform
                            // default charset.
                            String adocFileContent = new String(Files.readAllBytes(Paths.get(adocFile.getAbsolutePath())));
                            sb.append(doc).append("\n").append(adocFileContent).append("\n");
                        }
                    }
                }

                // A second model call turns the selected docs into a concrete command. A null
                // projectName appears as "null" on the appname line, since String.format prints
                // null that way.
                String asAdminDocQuery = asAdminDocQuery(sb.toString(), userQuery, projectName);
                String asAdminDocResponse = model.generate(asAdminDocQuery);

                // "```shell" is 8 characters long and a bare fence is 3; the closing fence is the
                // last 3 characters in both cases.
                if (asAdminDocResponse.startsWith("```shell")) {
                    asAdminDocResponse = asAdminDocResponse.substring(8, asAdminDocResponse.length() - 3);
                }
                if (asAdminDocResponse.startsWith("```")) {
                    asAdminDocResponse = asAdminDocResponse.substring(3, asAdminDocResponse.length() - 3);
                }
                // Trimmed, so the line breaks inside a fence do not hide the "asadmin" prefix.
                return asAdminDocResponse.trim();
            }

            // Process REQUEST_MONITORING_ENDPOINT if exists
            if (jsonObject.has(REQUEST_MONITORING_ENDPOINT)) {
                System.out.println("REQUEST_MONITORING_ENDPOINT : " + jsonObject.getJSONArray(REQUEST_MONITORING_ENDPOINT));

                // The result is the marker plus each path after a single space, e.g. "ENDPOINT
                // /monitoring/domain/server/jvm/memory", which getRestEndpoint splits back apart.
                StringBuilder sb = new StringBuilder("ENDPOINT");
                for (int i = 0; i < jsonObject.getJSONArray(REQUEST_MONITORING_ENDPOINT).length(); i++) {
                    String endpoint = jsonObject.getJSONArray(REQUEST_MONITORING_ENDPOINT).getString(i);
                    sb.append(" ").append(endpoint);
                }
                return sb.toString();
            }

            // Process REQUEST_JMX_MBEAN if exists
            if (jsonObject.has(REQUEST_JMX_MBEAN)) {
                System.out.println("REQUEST_JMX_MBEAN : " + jsonObject.getJSONArray(REQUEST_JMX_MBEAN));

                // Same shape with the MBEAN marker: two names a and b give "MBEAN a b", which
                // getJmxMbean splits on spaces.
                StringBuilder sb = new StringBuilder("MBEAN");
                for (int i = 0; i < jsonObject.getJSONArray(REQUEST_JMX_MBEAN).length(); i++) {
                    String mbean = jsonObject.getJSONArray(REQUEST_JMX_MBEAN).getString(i);
                    sb.append(" ").append(mbean);
                }
                return sb.toString();
            }

            // These two keys carry no list and only their presence matters. The marker tells the
            // caller which data to fetch for processDomainXmlData or processServerLogData.
            if (jsonObject.has(REQUEST_DOMAIN_XML)) {
                return "DOMAIN_XML";
            }

            if (jsonObject.has(REQUEST_SERVER_LOG)) {
                return "SERVER_LOG";
            }
        } catch (JSONException e) {
            // A reply that is not JSON, such as plain-English guidance, is returned as it is,
            // after any fence stripping above.
            return response;
        }

        // Valid JSON with none of the five keys yields null, so callers must check for null before
        // calling the is methods.
        return null;

    }

    private File[] loadDocs() throws IOException, GitAPIException {
        // The constructor calls this before the field is assigned, so adocFiles is still null here
        // and the block always runs.
        if (adocFiles == null) {
            String docsRepoUrl = "https://github.com/payara/Payara-Documentation.git";
            File tmpDir = new File(System.getProperty("java.io.tmpdir"));
            File docsRepoDir = new File(tmpDir, "payara-docs");

            if (!docsRepoDir.exists()) {
                docsRepoDir.mkdirs();
            }

            // Clones only when there is no .git folder. An existing clone is used as it stands,
            // with no fetch.
            if (!new File(docsRepoDir, ".git").exists()) {
                Git.cloneRepository()
                        .setURI(docsRepoUrl)
                        .setDirectory(docsRepoDir)
                        .call();
            }

            // Only the command reference pages become asadmin docs. If that folder is absent, the
            // method falls through and returns an empty array.
            File docsDirectory = new File(docsRepoDir, "docs/modules/ROOT/pages/Technical Documentation/Payara Server Documentation/Command Reference");

            if (docsDirectory.exists()) {
                // Filtering on the .adoc suffix lets query use each file's base name as a command
                // name.
                return docsDirectory.listFiles((dir, name) -> name.endsWith(".adoc"));
            }
        }

        return adocFiles == null ? new File[0] : adocFiles;
    }

    /**
     * Gives the model the fetched monitoring data and the question. The prompt allows a JSON reply
     * that lists child resources to fetch next, but the reply is returned raw for the caller to
     * inspect.
     */
    public String processMonitoringData(String userQuery, String monitoringEndpointResponse) throws IOException {

        String prompt = String.format("""
                You are an API Server that resolves user queries based on the provided monitoring data.

                =====================================
                **Monitoring Data:**
                %s
                =====================================

                **User Query:** %s

                If the user query can be answered using the provided monitoring data, respond in plain English.
                If additional details are available through child resources mentioned in the monitoring data, respond with a JSON structure in the following format:

                {
                  "childResource": ["<resource-url-1>", "<resource-url-2>", ...],
                  "response": "<human-readable explanation to the user>"
                }

                Only include `childResource` if it is truly needed to complete the user's request. Ensure your response is helpful, accurate, and user-friendly.
                """, monitoringEndpointResponse, userQuery);

        // The exchange is recorded only after the reply, so the history passed here holds earlier
        // turns alone.
        String response = model.generate(messageHistory, prompt);
        messageHistory.add(UserMessage.from(userQuery));
        messageHistory.add(AiMessage.from(response));

        return response;
    }

    /**
     * Takes the whole domain.xml text as data for one question and follows the same
     * prompt-then-record order as processMonitoringData.
     */
    public String processDomainXmlData(String userQuery, String domainXmlContent) throws IOException {

        String prompt = String.format("""
        You are an API Server that resolves user queries based on the provided domain.xml content.\s
        Use this configuration file to determine settings, properties, and elements relevant to the user's question.
        Do not hallucinate values not present in the file. If data is missing, respond accordingly.

        =====================================
        **domain.xml Content:**
        %s
        =====================================

        **Input:** %s
        """, domainXmlContent, userQuery);


        String response = model.generate(messageHistory, prompt);
        messageHistory.add(UserMessage.from(userQuery));
        messageHistory.add(AiMessage.from(response));
        return response;
    }

    /**
     * Takes server log text and follows the same order; the full log goes into the prompt in one
     * piece.
     */
    public String processServerLogData(String userQuery, String serverLogContent) throws IOException {

        String prompt = String.format("""
        You are an API Server that resolves user queries based on the provided Payara server log data.\s
        Use the log to identify relevant errors, warnings, startup issues, or runtime problems based on the query.
        Do not fabricate any logs or assumptions. If nothing is relevant in the log, say so clearly.

        =====================================
        **Server Log Data:**
        %s
        =====================================

        **Input:** %s
        """, serverLogContent, userQuery);

        String response = model.generate(messageHistory, prompt);
        messageHistory.add(UserMessage.from(userQuery));
        messageHistory.add(AiMessage.from(response));

        return response;
    }

    /**
     * Takes the text from JMXFetchSpecificMBean-style attribute dumps and answers the question
     * from it.
     */
    public String processJmxMbeansData(String userQuery, String jmxResponse) throws IOException {
        String prompt = String.format("""
                 You are an API Server that resolves user queries based on the provided Jmx Mbean data. \s
                        
                =====================================
                **Jmx Mbean Data:**\s
                        %s. \s
                ======================================
                        
                **Input:** %s. \s
                """, jmxResponse, userQuery);

        String response = model.generate(messageHistory, prompt);
        messageHistory.add(UserMessage.from(userQuery));
        messageHistory.add(AiMessage.from(response));

        return response;
    }

    /**
     * Takes the output of an executed asadmin command and answers the question from it.
     */
    public String processAsadmin(String userQuery, String asadminResponse) throws IOException {

        String prompt = String.format("""
                 You are an API Server that resolves user queries based on the executed asadmin command result. \s
                        
                =====================================
                **Asadmin Command:**\s
                        %s. \s
                ======================================
                        
                **Input:** %s. \s
                """, asadminResponse, userQuery);

        String response = model.generate(messageHistory, prompt);
        messageHistory.add(UserMessage.from(userQuery));
        messageHistory.add(AiMessage.from(response));

        return response;
    }

    /**
     * Builds the routing prompt: the three indexes, the question, the five allowed JSON keys and
     * one example reply per key. query then parses the reply.
     */
    private String indexQuery(String indexadocFileContent, String monitoringEndpoints, String jmxMbeans, String userQuery) {

        return String.format("""
                You are an assistant that receives user queries and maps them to available Payara Server resources such as:
                - Asadmin command documentation
                - Monitoring REST endpoints
                - JMX MBeans
                
                If the user query cannot be fully resolved with these inputs, and requires more information:
                - Ask for the `domain.xml` if it's likely configuration-related.
                - Ask for the server log if it's likely a runtime issue.
                
                IMPORTANT:
                - DO NOT RETURN EMPTY ARRAYS like `[]`. If nothing relevant is found, IGNORE the JSON format completely.
                - DO NOT HALLUCINATE OR INVENT any asadmin command, monitoring endpoint, or JMX MBean. Only use what's listed below.
                - If mandatory query parameters are missing, substitute with placeholders like `<example-pool-name>`.
                - Return a confident and minimal JSON payload that helps progress the query.
                - If no match is found, respond in plain English as a helpful assistant.
                
                =====================================
                **Asadmin Commands List:**
                %s
                =====================================
                **Domain Monitoring Endpoints:**
                %s
                =====================================
                **JMX MBeans:**
                %s
                =====================================
                
                **User Input:** %s
                
                **Output:** A JSON response with one or more of the following fields:
                
                - `REQUEST_ASADMIN_DOC`: Array of asadmin command names relevant to the user query.
                - `REQUEST_MONITORING_ENDPOINT`: Array of monitoring endpoint paths.
                - `REQUEST_JMX_MBEAN`: Array of JMX MBean names.
                - `REQUEST_DOMAIN_XML`: If needed to analyze Payara domain configuration.
                - `REQUEST_SERVER_LOG`: If needed to inspect runtime or error details.
                
                **Example 1: JDBC Connection Issue**
                Input: "Find all failed JDBC connections."
                ```json
                {
                  "REQUEST_ASADMIN_DOC": ["ping-connection-pool"]
                }
                ```
                
                **Example 2: Memory Usage**
                Input: "Find current heap usage."
                ```json
                {
                  "REQUEST_MONITORING_ENDPOINT": ["/monitoring/domain/server/jvm/memory"]
                }
                ```
                
                **Example 3: Metaspace Details**
                Input: "Get metaspace info."
                ```json
                {
                  "REQUEST_JMX_MBEAN": [
                    "java.lang:name=Metaspace Manager,type=MemoryManager",
                    "java.lang:name=Metaspace,type=MemoryPool"
                  ]
                }
                ```
                
                **Example 4: Domain Configuration Required**
                Input: "Why is my pool timeout 10 seconds?"
                ```json
                {
                  "REQUEST_DOMAIN_XML": true
                }
                ```
                
                **Example 5: Runtime Failure Investigation**
                Input: "Why is my deployment failing on startup?"
                ```json
                {
                  "REQUEST_SERVER_LOG": true
                }
                ```
                
                Respond with only valid command names, endpoints, or mbeans from the provided index. Do not explain; just return the structured JSON.
                If the query is code-related, provide **the relevant code sample** directly.
                If no relevant results are found, respond helpfully in plain English with general solutions or guidance.
                Respond with only valid solutions for the query.
                """, indexadocFileContent, monitoringEndpoints, jmxMbeans, userQuery);
    }

    /**
     * Prompt for the second asadmin step, filled with the matched docs, the question and the
     * project name.
     */
    private String asAdminDocQuery(String docs, String userQuery, String appName) {
        return String.format(""" 
                 You are an API Server that receives user queries to generate asadmin commands for Payara Server. \s
                        
                =====================================
                **AsAdmin Commands Full documantation:**\s
                        %s. \s
                ======================================
                       \s
                **Input:** %s. \s
                **Project Info:** appname=%s
                **Output:** Build asadmin command based on provided docs and user query.
                Do not provide description or help command, if manadatory info missing then fill with dummy data. \s
                
                """, docs, userQuery, appName);
    }

    public boolean isAsAdminCommand(String response) {
        // query returns the command trimmed, so a generated command starts exactly at "asadmin".
        return response.startsWith("asadmin");
    }

    public String getAsAdminCommand(String response) {
        // Drops "asadmin" and the space after it, so "asadmin list-domains" gives "list-domains".
        return response.substring("asadmin".length() + 1);
    }

    public boolean isRestEndpoint(String response) {
        return response.startsWith("ENDPOINT");
    }

    public boolean isJmxMbean(String response) {
        return response.startsWith("MBEAN");
    }

    public boolean isDomainXml(String response) {
        return response.startsWith("DOMAIN_XML");
    }

    public boolean isServerLog(String response) {
        return response.startsWith("SERVER_LOG");
    }

    public String[] getRestEndpoint(String response) {
        // Skips the marker and one space, then splits on single spaces, so "ENDPOINT /a /b" gives
        // ["/a", "/b"].
        return response.substring("ENDPOINT".length() + 1).split(" ");
    }

    public String[] getJmxMbean(String response) {
        return response.substring("MBEAN".length() + 1).split(" ");
    }

    public boolean isReadonlyCommand(String response) {
        // Only list-, get- and ping- commands count as read-only. Any other command, such as a
        // set- or delete- command, returns false.
        return response.startsWith("asadmin list-")
                || response.startsWith("asadmin get-")
                || response.startsWith("asadmin ping-");
    }

    private static String loadResourceContent(String resourceName) {
        // Runs during class initialization for the two static fields, so it never throws. A
        // missing resource is reported on standard error and an I/O error has its stack trace
        // printed, and both cases yield an empty string.
        try (InputStream inputStream = PayaraAIAgent.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (inputStream != null) {
                return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            } else {
                System.err.println("Resource '" + resourceName + "' not found");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
