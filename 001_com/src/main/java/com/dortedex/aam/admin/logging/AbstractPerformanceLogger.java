/*
 * Turns the output of a periodic measurement into log entries. logPerformance asks the subclass
 * for the output, splits it into lines, and writes each line that isDataLine accepts to the logger
 * named by getAppenderName. A flag shared across runs records whether the last measurement failed,
 * so a failing command warns once and then logs only at debug level until it works again.
 */
package com.dortedex.aam.admin.logging;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the performance loggers: on each run a subclass measures (a command whose output is
 * CSV text) and the data lines of the output are written, one log entry each, to the logger named
 * like the subclass's appender (e.g. FILE_DISK_SPACE), which the logging configuration sends to
 * its own file.
 * <p>
 * A measurement that fails (e.g. the command does not exist on this machine) is skipped with a
 * warning, once until a measurement succeeds again; the next run tries again.
 */
@Slf4j
public abstract class AbstractPerformanceLogger {

    /**
     * Set by the first failure in a row and cleared by a success; getAndSet returns the old value,
     * so only the first failure in a row warns.
     */
    private final AtomicBoolean failing = new AtomicBoolean(false);

    /**
     * Measures now.
     *
     * @return the output of the measurement, one CSV line per line
     */
    public abstract String getPerformanceInternal();

    /**
     * Name of the appender, and of the logger, that the measurements are written to.
     */
    protected abstract String getAppenderName();

    /**
     * Whether the output line with this number (the first line is 1) is written. Every line by
     * default, the CSV header included, so each entry names its columns.
     */
    protected boolean isDataLine(int lineNumber) {
        return true;
    }

    /**
     * Measures and writes the data lines; blank lines are left out.
     */
    protected void logPerformance() {
        String output;
        try {
            output = getPerformanceInternal();
        } catch (RuntimeException e) {
            if (!failing.getAndSet(true)) {
                log.warn("Performance log {} skipped: {}", getAppenderName(), e.getMessage());
            } else {
                log.debug("Performance log {} skipped: {}", getAppenderName(), e.getMessage());
            }
            return;
        }
        failing.set(false);
        // Null output writes nothing but still counts as a success, since the flag was already
        // cleared.
        if (output == null) {
            return;
        }
        Logger performanceLog = LoggerFactory.getLogger(getAppenderName());
        // \R matches any line break (\n, \r\n or \r), so every line ending splits the same way;
        // split also drops trailing empty strings.
        String[] lines = output.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (isDataLine(i + 1) && !lines[i].isBlank()) {
                performanceLog.info(lines[i]);
            }
        }
    }
}
