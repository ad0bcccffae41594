/*
 * Samples space on every file-system drive on a cron schedule by running a PowerShell pipeline and
 * returning its CSV text, which the inherited logPerformance writes through the FILE_DISK_SPACE
 * appender.
 */
package com.dortedex.aam.admin.logging;

import com.dortedex.aam.admin.util.ExecUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The bean is not created while the test profile is active, so the schedule does not run there.
 */
@Profile("!test")
@Component
@Slf4j
public class DiskSpaceLogger extends AbstractPerformanceLogger {

    private static final String DISK_SPACE_CMD = "\"Get-PSDrive -PSProvider FileSystem | ConvertTo-Csv -NoTypeInformation\"";

    @Scheduled(cron = "${logging.performance.cron.interval.diskSpace}")
    public void fireDiskPerformanceLogging() {
        log.debug("Firing disk space log");
        logPerformance();
    }

    @Override
    public String getPerformanceInternal() {
        return ExecUtil.execute(new String[]{"C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe", DISK_SPACE_CMD});
    }

    @Override
    protected String getAppenderName() {
        return "FILE_DISK_SPACE";
    }
}
