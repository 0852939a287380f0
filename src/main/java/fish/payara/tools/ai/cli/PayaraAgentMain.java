package fish.payara.tools.ai.cli;

import fish.payara.tools.ai.PayaraAIAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * CLI for the Payara AI agent. Talks directly to PayaraAIAgent over stdin/stdout.
 * An optional first argument names the project passed along with each query.
 *
 * Commands at the prompt:
 *   :quit / :exit / :q   leave
 *   :stream on / :stream off   toggle token-by-token streaming
 */
public final class PayaraAgentMain {

    private PayaraAgentMain() {}

    public static void main(String[] args) throws Exception {
        // Switch stdout/stderr to UTF-8 before the agent starts, so Unicode in
        // its responses is printed intact.
        System.setOut(new java.io.PrintStream(System.out, true,
                java.nio.charset.StandardCharsets.UTF_8));
        System.setErr(new java.io.PrintStream(System.err, true,
                java.nio.charset.StandardCharsets.UTF_8));

        // With no argument the project name is empty: the banner omits it, but the empty string is
        // still passed with every query.
        String projectName = args.length > 0 ? args[0] : "";

        System.err.println("Starting Payara AI agent...");
        PayaraAIAgent agent = new PayaraAIAgent();

        // Streaming starts on whenever the agent reports it as available.
        boolean streaming = agent.isStreamingAvailable();

        System.err.println("Ready. Streaming: " + (streaming ? "on" : "off")
                + (projectName.isEmpty() ? "" : ", project: " + projectName) + ". Type ':quit' to exit.");

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8))) {
            while (true) {
                // print() does not trigger the stream's autoflush, so the explicit flush is needed
                // for the prompt to appear before readLine blocks.
                System.out.print("\npayara> ");
                System.out.flush();
                String line = in.readLine();
                // A null line means end of input (closed pipe or Ctrl-D), which ends the session
                // the same way as :quit.
                if (line == null) break;
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals(":quit") || line.equals(":exit") || line.equals(":q")) break;
                // The line is already trimmed, so a bare ":stream" has no trailing space, fails
                // this test and is sent to the agent as a query.
                if (line.startsWith(":stream ")) {
                    String arg = line.substring(":stream ".length()).trim();
                    // Any argument other than "on" or "off" prints nothing and leaves the mode
                    // unchanged.
                    if (arg.equals("on") && agent.isStreamingAvailable()) { streaming = true; System.out.println("streaming on"); }
                    else if (arg.equals("off")) { streaming = false; System.out.println("streaming off"); }
                    else if (arg.equals("on")) System.out.println("streaming not available - set PAYARA_AI_STREAM=true and restart");
                    continue;
                }
                if (streaming) {
                    runStreaming(agent, line, projectName);
                } else {
                    System.out.println(agent.chat(line, projectName));
                }
            }
        }
        System.err.println("bye");
    }

    private static void runStreaming(PayaraAIAgent agent, String query, String projectName)
            throws InterruptedException {
        dev.langchain4j.service.TokenStream stream = agent.chatStream(query, projectName);
        // Holds main until the response completes or fails, so the next prompt never interleaves
        // with streamed output.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        stream
            .onPartialResponse(chunk -> System.out.print(chunk))
            .onToolExecuted(te -> System.err.println(
                    "\n[tool: " + te.request().name() + "]"))
            .onCompleteResponse(r -> { System.out.println(); done.countDown(); })
            .onError(t -> {
                System.err.println("\nerror: " + t.getMessage());
                done.countDown();
            })
            .start();
        // No timeout: if neither the completion nor the error callback fires, the CLI waits here
        // indefinitely.
        done.await();
    }
}
