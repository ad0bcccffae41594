/*
 * Starts an external command through ProcessBuilder, reads its output on a separate thread while
 * waiting with a time limit, and returns the exit code and lines. Two wrappers sit on
 * executeWithResult: execute turns any failure into an IllegalStateException, executeNoFail logs
 * it and returns null.
 */
package com.dortedex.aam.admin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs an operating system command and collects its standard output. The command's standard
 * input is closed at once, so commands that read it (wmic) do not wait for input.
 */
@Slf4j
public class ExecUtil {

    /**
     * Longest time a command may run before it is killed.
     */
    private static final long TIMEOUT_SECONDS = 120;

    private ExecUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Runs the command and returns its output lines joined with line feeds. A command that cannot
     * be started, times out or ends with a non-zero exit code throws IllegalStateException.
     */
    public static String execute(String[] command) {
        ScriptResult result;
        try {
            // Error output is discarded here, so only standard output is returned.
            result = executeWithResult(Charset.defaultCharset(), false, command);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot run " + command[0], e);
        }
        // A killed command arrives with exit code -1 and is rejected like any failing one.
        if (result.getExitCode() != 0) {
            throw new IllegalStateException(command[0] + " ended with exit code " + result.getExitCode());
        }
        // Lines are joined without a trailing line feed; a command with no output gives an empty
        // string.
        return String.join("\n", result.getOutput());
    }

    /**
     * Like {@link #execute(String[])}, but any failure is logged and gives null.
     *
     * @param redirectErrorStream true to read the error output together with the standard output
     */
    public static String executeNoFail(boolean redirectErrorStream, String... command) {
        try {
            ScriptResult result = executeWithResult(Charset.defaultCharset(), redirectErrorStream, command);
            // As in execute, a timeout shows up as exit code -1 and gives null.
            if (result.getExitCode() != 0) {
                log.warn("{} ended with exit code {}", command[0], result.getExitCode());
                return null;
            }
            return String.join("\n", result.getOutput());
        } catch (IOException e) {
            log.warn("Cannot run {}: {}", command[0], e.getMessage());
            return null;
        }
    }

    /**
     * Runs the command and returns its exit code and output lines, decoded with charset. A command
     * that does not end within the timeout is killed and reported with exit code -1.
     *
     * @param redirectErrorStream true to read the error output together with the standard output
     * @throws IOException when the command cannot be started or its output read
     */
    public static ScriptResult executeWithResult(Charset charset, boolean redirectErrorStream, String... command) throws IOException {
        log.debug("Executing {}", Arrays.toString(command));
        // With redirection off, error output is discarded rather than left unread, so a command
        // writing much to it cannot stall on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(redirectErrorStream);
        if (!redirectErrorStream) {
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        // Output is drained on a common-pool thread while this one waits; reading only after
        // waitFor could deadlock once the command fills the pipe buffer.
        CompletableFuture<List<String>> output = CompletableFuture.supplyAsync(() -> readLines(process, charset));
        ScriptResult result = new ScriptResult();
        try {
            if (process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                result.setExitCode(process.exitValue());
            } else {
                log.warn("{} did not end within {} s and was killed", command[0], TIMEOUT_SECONDS);
                process.destroyForcibly();
                result.setExitCode(-1);
            }
            // After exit or kill the stream reaches its end, so get returns the lines read, even
            // for a killed command.
            result.setOutput(output.get());
        } catch (InterruptedException e) {
            // The process is killed and the interrupt flag restored before throwing, so callers
            // can still see the interruption.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + command[0], e);
        } catch (ExecutionException e) {
            // The failure thrown by readLines arrives as the cause and is passed on as this
            // IOException's cause.
            throw new IOException("Cannot read the output of " + command[0], e.getCause());
        }
        return result;
    }

    private static List<String> readLines(Process process, Charset charset) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Wrapped because a Supplier cannot throw checked exceptions; executeWithResult turns
            // it back into an IOException.
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
