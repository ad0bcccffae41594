/*
 * Starts a PowerShell process for a script, reads its output on another thread while waiting up to
 * a fixed timeout, and pairs the exit code with the parsed output. Both public methods share run.
 * The first returns the lines and exit code without judging the code. The second passes the output
 * to the caller's reader and throws on a non-zero exit. Standard input is closed and error output
 * discarded.
 */
package com.dortedex.aam.admin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a PowerShell script: Windows PowerShell (powershell.exe) on Windows, PowerShell 7 (pwsh)
 * elsewhere. The script is passed encoded, so it needs no quoting, and its output is read as
 * UTF-8.
 */
@Slf4j
public class PowershellUtil {

    /**
     * After this many seconds the process is killed and the exit code reported as -1.
     */
    private static final long TIMEOUT_SECONDS = 120;

    /**
     * Prepended so PowerShell writes its output as UTF-8, matching the UTF-8 reader in run.
     */
    private static final String OUTPUT_AS_UTF8 = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8; ";

    private PowershellUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Runs the script and returns its exit code and output lines.
     *
     * @throws IOException when PowerShell cannot be started
     */
    public static ScriptResult runPowershellScript(String script) throws IOException {
        // A timed-out or failed script still returns normally here, with its exit code (-1 after a
        // timeout) and whatever lines were read.
        Run<String> run = run(script, reader -> reader.lines().toList());
        ScriptResult result = new ScriptResult();
        result.setExitCode(run.exitCode());
        result.setOutput(run.output());
        return result;
    }

    /**
     * Runs the script and lets outputReader turn its output into the result. A script that fails
     * with a non-zero exit code throws IOException.
     *
     * @throws IOException when PowerShell cannot be started or the script fails
     */
    public static <T> List<T> runPowershellScript(Function<BufferedReader, List<T>> outputReader, String script) throws IOException {
        Run<T> run = run(script, outputReader);
        // A timeout also lands here, since its exit code is -1.
        if (run.exitCode() != 0) {
            throw new IOException("PowerShell script ended with exit code " + run.exitCode());
        }
        return run.output();
    }

    private static <T> Run<T> run(String script, Function<BufferedReader, List<T>> outputReader) throws IOException {
        // A missing os.name property counts as non-Windows, and the chosen executable must be
        // found on the PATH.
        String executable = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "powershell.exe" : "pwsh";
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script is encoded that way and
        // needs no quoting.
        String encoded = Base64.getEncoder().encodeToString((OUTPUT_AS_UTF8 + script).getBytes(StandardCharsets.UTF_16LE));
        // Discarding error output means a script writing many errors cannot block on a full pipe.
        Process process = new ProcessBuilder(executable, "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Closing standard input keeps PowerShell from waiting for input.
        process.getOutputStream().close();
        // Output is read concurrently in the common pool, so a script writing more than the pipe
        // buffer can still finish instead of blocking until the timeout.
        CompletableFuture<List<T>> output = CompletableFuture.supplyAsync(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                return outputReader.apply(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        try {
            int exitCode = -1;
            // True only when the process ended within the timeout.
            if (process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                exitCode = process.exitValue();
            } else {
                log.warn("PowerShell script did not end within {} s and was killed", TIMEOUT_SECONDS);
                process.destroyForcibly();
            }
            // get waits until the reader has consumed the output and returned.
            return new Run<>(exitCode, output.get());
        } catch (InterruptedException e) {
            // On interruption the process is killed and the thread's interrupt flag set again, so
            // callers still see the interruption.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for PowerShell", e);
        } catch (ExecutionException e) {
            // Reader failures arrive wrapped, including the UncheckedIOException above; the cause
            // is rethrown inside an IOException.
            throw new IOException("Cannot read the PowerShell output", e.getCause());
        }
    }

    /**
     * Exit code, with -1 after a timeout, and the reader's result.
     */
    private record Run<T>(int exitCode, List<T> output) {
    }
}
