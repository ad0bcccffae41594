/*
 * Collects support diagnostics into one temporary zip: log files from three directories under
 * separate prefixes, then a pg_dump of the database. Each source is added best-effort, so a
 * missing directory, an unreadable file or a failed dump is logged and skipped while the rest
 * still goes in.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatus;
import com.dortedex.aam.admin.service.ReportService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the archive that support asks for: the log files of the server, of its data directory
 * and of the IAM, and a dump of the database.
 */
@Slf4j
public class DownloadLogUtil {

    /**
     * How deep below each directory log files are searched.
     */
    private static final int MAX_DEPTH = 4;

    /**
     * pg_dump is killed after this long and the archive is built without the dump.
     */
    private static final long DUMP_TIMEOUT_MINUTES = 10;

    private DownloadLogUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Writes a temporary zip holding every log file (a name containing ".log") found below appDir
     * (as app/...), dataDir (data/...) and iamDataDir (iam/...), and database.sql made by pg_dump
     * from the given database. A missing directory or a failed dump is logged and left out. The
     * caller deletes the returned file. The report service is told IN_PROGRESS at the start and
     * READY at the end.
     */
    public static File getLogZip(String appDir, String dataDir, String iamDataDir, String host, String port,
                                 String username, String password, String dbname, ReportService reportService) throws IOException {
        // READY is reported in the finally block even when building fails, so the status never
        // stays in progress.
        reportService.reportStatus(DownloadStatus.IN_PROGRESS);
        try {
            File zipFile = File.createTempFile("logs", ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
                addLogs(zip, appDir, "app/");
                addLogs(zip, dataDir, "data/");
                addLogs(zip, iamDataDir, "iam/");
                addDatabaseDump(zip, host, port, username, password, dbname);
            } catch (IOException | RuntimeException e) {
                Files.deleteIfExists(zipFile.toPath());
                throw e;
            }
            return zipFile;
        } finally {
            reportService.reportStatus(DownloadStatus.READY);
        }
    }

    private static void addLogs(ZipOutputStream zip, String directory, String prefix) throws IOException {
        // A null or non-directory path only gives a warning; the archive simply lacks that prefix.
        if (directory == null || !Files.isDirectory(Path.of(directory))) {
            log.warn("Log directory {} does not exist", directory);
            return;
        }
        Path root = Path.of(directory);
        List<Path> logs;
        // Collected into a list so the directory stream closes before copying; depth 4 reaches
        // root/a/b/c/x.log, and names such as app.log.1 match too.
        try (Stream<Path> files = Files.walk(root, MAX_DEPTH)) {
            logs = files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().toLowerCase().contains(".log"))
                    .toList();
        }
        for (Path file : logs) {
            try (InputStream in = Files.newInputStream(file)) {
                // Entry names are relative to the root with backslashes turned into slashes, e.g.
                // data/sub/x.log; an unreadable file is skipped without stopping the rest.
                zip.putNextEntry(new ZipEntry(prefix + root.relativize(file).toString().replace('\\', '/')));
                in.transferTo(zip);
                zip.closeEntry();
            } catch (IOException e) {
                log.warn("Cannot add log file {}: {}", file, e.getMessage());
            }
        }
    }

    private static void addDatabaseDump(ZipOutputStream zip, String host, String port, String username, String password, String dbname)
            throws IOException {
        // The dump goes to its own temporary file first, so a failed run adds nothing to the zip.
        Path dump = Files.createTempFile("database", ".sql");
        try {
            // Console output is discarded since the dump goes to --file; --no-password stops
            // pg_dump from prompting.
            ProcessBuilder builder = new ProcessBuilder("pg_dump", "--host=" + host, "--port=" + port, "--username=" + username,
                    "--no-password", "--file=" + dump, dbname)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("PGPASSWORD", password);
            Process process = builder.start();
            if (!process.waitFor(DUMP_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                log.warn("pg_dump did not end within {} min", DUMP_TIMEOUT_MINUTES);
                return;
            }
            // A non-zero exit leaves the dump out, as the file may be incomplete.
            if (process.exitValue() != 0) {
                log.warn("pg_dump ended with exit code {}", process.exitValue());
                return;
            }
            zip.putNextEntry(new ZipEntry("database.sql"));
            Files.copy(dump, zip);
            zip.closeEntry();
        } catch (IOException e) {
            log.warn("Cannot dump the database: {}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while dumping the database", e);
        } finally {
            // The temporary dump is removed whichever way the method ends.
            Files.deleteIfExists(dump);
        }
    }
}
