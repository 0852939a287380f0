package fish.payara.tools.ai.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Small helper that runs Maven as a subprocess and captures combined stdout+stderr.
 *
 * On Windows {@code mvn.cmd} is launched explicitly. {@link #runWithTimeout} uses a bounded wait
 * for Maven invocations that may not exit on their own.
 */
public final class MavenInvoker {

    /**
     * This is evaluated once, at class load. Any os.name that contains "win", in any case, selects
     * mvn.cmd.
     */
    public static final boolean IS_WINDOWS =
        System.getProperty("os.name").toLowerCase().contains("win");

    private MavenInvoker() {}

    /**
     * Runs {@code mvn args...} (using mvn.cmd on Windows), waits at most {@code timeoutSeconds}
     * for the mvn process to exit, and returns captured output.
     *
     * <p>If the timeout elapses, the mvn process is killed, but any JVM it forked may still be
     * running.
     *
     * @return string beginning with {@code exit=N\n} followed by the captured output, or an
     *         error string beginning with {@code error}.
     */
    public static String runWithTimeout(Path workDir, int timeoutSeconds, String... mvnArgs) {
        String mvn = IS_WINDOWS ? "mvn.cmd" : "mvn";
        // argv is the Maven executable followed by the caller's arguments, unchanged. For example,
        // ("-B", "verify") becomes [mvn, -B, verify].
        String[] argv = new String[mvnArgs.length + 1];
        argv[0] = mvn;
        System.arraycopy(mvnArgs, 0, argv, 1, mvnArgs.length);

        try {
            // With the error stream redirected, stderr and stdout arrive on one stream in output
            // order, so one reader drains both.
            Process p = new ProcessBuilder(argv)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .start();
            StringBuilder out = new StringBuilder();

            // Capture output in a background reader so the bounded wait below is not blocked
            // by readLine().
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    int lines = 0;
                    while ((line = r.readLine()) != null) {
                        // Only the first 4000 lines are kept, but reading goes on to EOF so the
                        // child never blocks on a full pipe.
                        if (lines++ < 4000) {
                            // The reader thread appends while the caller thread may build the
                            // result after a join that timed out, so both sides lock on out.
                            synchronized (out) { out.append(line).append('\n'); }
                        }
                    }
                } catch (IOException ex) { /* stream closed by destroyForcibly — expected */ }
            });
            // The thread is a daemon so that a reader blocked on a stream still held open by a
            // forked JVM cannot keep this JVM alive.
            reader.setDaemon(true);
            reader.start();

            boolean finished;
            try {
                finished = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // A cancelled caller takes the mvn driver down with it.
                p.destroyForcibly();
                throw e;
            }
            if (!finished) {
                p.destroyForcibly();
                // The join is bounded, so the returned output may be partial.
                reader.join(500); // best-effort flush
                synchronized (out) {
                    return "exit=timeout(" + timeoutSeconds + "s) - mvn driver killed; "
                        + "any forked server JVM may still be running.\n" + out;
                }
            }
            reader.join(500);
            synchronized (out) {
                // exitValue is only reached after waitFor returned true, so the process has
                // exited.
                return "exit=" + p.exitValue() + "\n" + out;
            }
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return "error executing " + String.join(" ", argv) + ": " + e.getMessage();
        }
    }

    /**
     * Runs mvn with no time limit. It returns the same "exit=N" or "error ..." format as
     * runWithTimeout.
     */
    public static String run(Path workDir, String... mvnArgs) {
        String mvn = IS_WINDOWS ? "mvn.cmd" : "mvn";
        String[] argv = new String[mvnArgs.length + 1];
        argv[0] = mvn;
        System.arraycopy(mvnArgs, 0, argv, 1, mvnArgs.length);

        try {
            Process p = new ProcessBuilder(argv)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .start();
            StringBuilder out = new StringBuilder();
            // Output is read to EOF before waitFor. Waiting first could deadlock once Maven fills
            // the pipe buffer.
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                int lines = 0;
                while ((line = r.readLine()) != null) {
                    if (lines++ < 4000) out.append(line).append('\n');
                }
                // lines counts every line read. For example, 4250 lines keeps the first 4000 and
                // then adds "... 250 more line(s) truncated".
                if (lines > 4000) out.append("\n... ").append(lines - 4000).append(" more line(s) truncated\n");
            }
            int exit = p.waitFor();
            return "exit=" + exit + "\n" + out;
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return "error executing " + String.join(" ", argv) + ": " + e.getMessage();
        }
    }
}
