/*
 * Logs network adapter statistics on a cron schedule: the scheduled method calls the inherited
 * logPerformance, and getPerformanceInternal supplies the CSV text that PowerShell prints.
 */
package com.dortedex.aam.admin.logging;

import com.dortedex.aam.admin.util.ExecUtil;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Profile("!test")
@Component
@Slf4j
public class NetworkPerformanceLogger extends AbstractPerformanceLogger {

    /**
     * The double quotes around the pipeline pass it to powershell.exe as one argument, and
     * -NoTypeInformation drops the type line so the CSV starts with the column header row.
     */
    private static final String NETWORK_STAT_CMD = "\"Get-NetAdapterStatistics  | ConvertTo-Csv -NoTypeInformation\"";

    @Scheduled(cron = "${logging.performance.cron.interval.networkPerf}")
    public void fireNetworkPerformanceLogging() {
        log.debug("Firing network performance log");
        logPerformance();
    }

    @Override
    public String getPerformanceInternal() {
        return ExecUtil.execute(new String[]{"C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe", NETWORK_STAT_CMD});
    }

    @Override
    protected String getAppenderName() {
        return "FILE_NETWORK_PERF";
    }
}
