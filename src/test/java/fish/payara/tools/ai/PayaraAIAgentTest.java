/*
 * Drives PayaraAIAgent.chat and chatStream, using system properties that switch streaming and chat
 * history on. It checks that a tool named in the message runs and that its output, or its error,
 * reaches the answer. These properties are JVM-wide, so each one a test sets is cleared afterwards
 * to keep it from reaching a later test's agent.
 */
package fish.payara.tools.ai;

import dev.langchain4j.service.TokenStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The terminal agent's chat and streaming against the model stand-in (stubs/start.sh).
 */
class PayaraAIAgentTest {

    @TempDir
    Path project;

    @AfterEach
    void clearSettings() {
        System.clearProperty("payara.ai.stream");
        System.clearProperty("payara.ai.chat.history");
        System.clearProperty("payara.ai.chat.history.limit");
    }

    @Test
    void chatAnswersThroughTheChosenTool() throws Exception {
        Files.createDirectories(project.resolve("src"));
        Files.writeString(project.resolve("src/Hello.java"), "class Hello {}");
        PayaraAIAgent agent = new PayaraAIAgent();
        assertFalse(agent.isStreamingAvailable());

        // The answer includes the tool's file listing, so the file written above under src must be
        // found.
        String answer = agent.chat("listProjectSourceFiles \"" + project + "\" \"**/*.java\"", "demo");
        assertTrue(answer.contains("Hello.java"), answer);
        String failed = agent.chat("listProjectSourceFiles \"" + project.resolve("missing") + "\"", "demo");
        assertTrue(failed.contains("error: not a directory"), failed);
        // The project name reaches the model as a first line, "Project: demo", ahead of the
        // message itself.
        assertTrue(answer.contains("Asked \"Project: demo\nlistProjectSourceFiles"), answer);
        String plain = agent.chat("bonjour", "");
        // With an empty project name and no history setting, the reply counts no earlier messages.
        assertTrue(plain.endsWith("(after 0 earlier messages) to: bonjour"), plain);
    }

    @Test
    void streamingShowsTheToolAndTheAnswer() throws Exception {
        Files.createDirectories(project.resolve("src"));
        Files.writeString(project.resolve("src/Hello.java"), "class Hello {}");
        System.setProperty("payara.ai.stream", "true");
        PayaraAIAgent agent = new PayaraAIAgent();
        assertTrue(agent.isStreamingAvailable());

        StringBuilder text = new StringBuilder();
        StringBuilder toolsRun = new StringBuilder();
        // Completes with the gathered text when the response ends, or exceptionally on a stream
        // error, so the wait below either returns the answer or rethrows the failure.
        CompletableFuture<String> done = new CompletableFuture<>();
        TokenStream stream = agent.chatStream("listProjectSourceFiles \"" + project + "\"", "");
        stream.onPartialResponse(text::append)
                .onToolExecuted(te -> toolsRun.append(te.request().name()))
                .onCompleteResponse(r -> done.complete(text.toString()))
                .onError(done::completeExceptionally)
                .start();
        // The 60-second bound makes a stream that never completes fail the test instead of hanging
        // it.
        String answer = done.get(60, TimeUnit.SECONDS);
        assertTrue(answer.contains("Hello.java"), answer);
        // Tool names are appended without a separator, so two runs would give a doubled name and
        // fail this check.
        assertEquals("listProjectSourceFiles", toolsRun.toString());
    }

    @Test
    void chatHistoryKeepsAtMostTheLimit() throws Exception {
        System.setProperty("payara.ai.chat.history", "true");
        System.setProperty("payara.ai.chat.history.limit", "3");
        PayaraAIAgent agent = new PayaraAIAgent();
        assertTrue(agent.chat("bonjour", "").contains("after 0 earlier"));
        // With a limit of 3, the count stays at 2 on the third call instead of growing to 4, so
        // older messages are dropped.
        assertTrue(agent.chat("bonsoir", "").contains("after 2 earlier"));
        assertTrue(agent.chat("bonne nuit", "").contains("after 2 earlier"));
    }
}
