/*
 * The constructor launches the server with this JVM's java binary and class path, then completes
 * the MCP handshake: an initialize request must be answered before the initialized notification is
 * sent. After that, request sends one newline-terminated JSON-RPC message with the next id and
 * reads lines until the reply with that id arrives. call and readResource wrap request for
 * tools/call and resources/read and return the first content item's text.
 */
package fish.payara.tools.ai.mcp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Starts PayaraMcpServer as an MCP client does, a child process on stdio, and speaks JSON-RPC to it.
 */
final class McpClient implements AutoCloseable {

    private final Process process;
    private final Writer in;
    private final BufferedReader out;
    private int nextId;

    McpClient(Map<String, String> environment) throws IOException {
        // Uses this JVM's temporary directory, while the other constructor lets a test point the
        // server elsewhere.
        this(environment, System.getProperty("java.io.tmpdir"));
    }

    McpClient(Map<String, String> environment, String tmpDir) throws IOException {
        // The child gets the same user.home and the given tmpdir as system properties. Its stderr
        // is discarded, so that output never fills a pipe that nobody reads.
        ProcessBuilder builder = new ProcessBuilder(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.io.tmpdir=" + tmpDir,
                "-cp", System.getProperty("java.class.path"),
                PayaraMcpServer.class.getName()))
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        // Adds to the inherited environment rather than replacing it.
        builder.environment().putAll(environment);
        process = builder.start();
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        request("initialize", new JSONObject().put("protocolVersion", "2024-11-05")
                .put("capabilities", new JSONObject())
                .put("clientInfo", new JSONObject().put("name", "test").put("version", "1")));
        send(new JSONObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"));
    }

    JSONObject request(String method, JSONObject params) throws IOException {
        int id = ++nextId;
        send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params));
        // Lines without the matching id, such as notifications, are skipped: optInt gives them -1,
        // which no id from 1 upward matches. If the output ends first, an IOException is thrown.
        for (String line; (line = out.readLine()) != null; ) {
            JSONObject message = new JSONObject(line);
            if (message.optInt("id", -1) == id) return message.getJSONObject("result");
        }
        throw new IOException("server closed its output");
    }

    /** Text of a tool's answer. */
    String call(String tool, Object... nameValues) throws IOException {
        JSONObject arguments = new JSONObject();
        // Arguments come as name, value pairs, so call("t", "a", 1) sends {"a": 1}. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) arguments.put((String) nameValues[i], nameValues[i + 1]);
        JSONArray content = request("tools/call", new JSONObject().put("name", tool).put("arguments", arguments))
                .getJSONArray("content");
        return content.getJSONObject(0).getString("text");
    }

    String readResource(String uri) throws IOException {
        return request("resources/read", new JSONObject().put("uri", uri))
                .getJSONArray("contents").getJSONObject(0).getString("text");
    }

    private void send(JSONObject message) throws IOException {
        // The stdio transport frames each JSON-RPC message as one line, and the flush pushes it to
        // the child at once.
        in.write(message + "\n");
        in.flush();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
