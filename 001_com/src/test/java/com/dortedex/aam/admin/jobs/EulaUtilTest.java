/*
 * Runs EulaUtil's main in a child JVM that uses this test's class path and a temporary working
 * directory, then checks its exit code and the CSV it writes. The first test writes a small
 * CycloneDX SBOM and compares the CSV line by line. The second checks that a missing input file
 * ends with a nonzero exit and leaves no CSV. The child's stdout and stderr are discarded, so only
 * the exit code and the files show the outcome.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EulaUtil turns a CycloneDX SBOM under util/eula/ of the working directory into a CSV
 * of the components and their licences, run as its developers run it (main, in its own JVM).
 */
class EulaUtilTest {

    /**
     * A path relative to the working directory; EulaUtil reads its input from it and writes the
     * CSV into it, so each test creates it under its own temporary directory.
     */
    private static final String EULA_DIR = "src/main/java/com/dortedex/aam/admin/util/eula";

    /**
     * Starts the child JVM with the same java binary and class path as the test, so it runs the
     * EulaUtil class under test, and passes only the file name as the argument.
     */
    private static int runEulaUtil(Path workDir, String fileName) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "com.dortedex.aam.admin.util.eula.EulaUtil", fileName)
                .directory(workDir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // waitFor with a timeout returns false if the child still runs after 60 s, which fails the
        // test instead of hanging it. exitValue is read only once the child has ended.
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        return process.exitValue();
    }

    @Test
    void sbomBecomesComponentCsv(@TempDir Path workDir) throws Exception {
        Path dir = Files.createDirectories(workDir.resolve(EULA_DIR));
        // Nested components are listed after their parent; the licence text is Base64 ("MIT text"),
        // else the first external reference, else the licence's url; a licence with neither id
        // nor name drops the component.
        Files.writeString(dir.resolve("app.cyclonedx.json"), """
                {"bomFormat": "CycloneDX", "specVersion": "1.5", "components": [
                  {"name": "alpha", "version": "1.0",
                   "licenses": [{"license": {"id": "MIT", "text": {"content": "TUlUCnRleHQ="}}}],
                   "components": [{"name": "alpha-core", "version": "1.1",
                                   "licenses": [{"license": {"name": "Own", "url": "https://example.org/own"}}]}]},
                  {"name": "beta", "version": "2.0", "licenses": [{"license": {"id": "Apache-2.0"}}],
                   "externalReferences": [{"type": "website", "url": "https://example.org/beta"}]},
                  {"name": "gamma", "version": "3.0"},
                  {"name": "delta", "version": "4.0", "licenses": [{"expression": "MIT OR Apache-2.0"}]}]}
                """);

        assertThat(runEulaUtil(workDir, "app.cyclonedx.json")).isZero();

        // The CSV name comes from the input with ".cyclonedx.json" replaced by ".csv". gamma has
        // no licences, so its row stops after the version. delta, whose licence is only an
        // expression, has no row at all.
        assertThat(Files.readAllLines(dir.resolve("app.csv"))).containsExactly(
                "module name,name,version,licenses,licenseText",
                "alpha@1.0,alpha,1.0,MIT,MITtext",
                "alpha-core@1.1,alpha-core,1.1,Own,https://example.org/own",
                "beta@2.0,beta,2.0,Apache-2.0,https://example.org/beta",
                "gamma@3.0,gamma,3.0");
    }

    @Test
    void missingSbomFailsWithoutCsv(@TempDir Path workDir) throws Exception {
        Files.createDirectories(workDir.resolve(EULA_DIR));
        // A missing input file must make the child exit with a nonzero code.
        assertThat(runEulaUtil(workDir, "absent.json")).isNotZero();
        assertThat(new File(workDir.toFile(), EULA_DIR + "/absent.csv")).doesNotExist();
    }
}
