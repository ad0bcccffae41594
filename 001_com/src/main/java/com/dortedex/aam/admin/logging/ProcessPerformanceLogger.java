/*
 * Logs CPU and memory counters for a fixed set of processes on a cron schedule, reading them from
 * WMI through PowerShell as CSV, and overrides isDataLine so that only line numbers above 1 count
 * as data.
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
public class ProcessPerformanceLogger extends AbstractPerformanceLogger {

    /**
     * The escaped quote marks keep the WQL query quoted inside the outer quoted argument; the
     * filter keeps _Total, Idle, the named processes and every name starting with java, and
     * Select-Object limits the CSV to the listed columns in that order.
     */
    private static final String CPU_MEM_STAT_CMD =
            "\"Get-WmiObject -Query \\\"Select * from Win32_PerfFormattedData_PerfProc_Process"
                    + " where Name ='_Total' or Name = 'Idle' or Name = 'AXIS IAM On-prem'"
                    + " or Name = 'AXIS IAM On-prem.launcher' or Name = 'AXIS IAM On-prem.main' or Name = 'AXISUpdateServiceAgent'"
                    + " or Name = 'AamPro' or Name = 'AamProDbGuard' or Name = 'AamTrayIcon' or Name like 'java%'\\\""
                    + " | Select-Object -Property IDProcess,Name,PercentProcessorTime,PageFileBytes,PoolNonpagedBytes"
                    + ",PoolPagedBytes,PrivateBytes,VirtualBytes,WorkingSet,CommandLine | ConvertTo-Csv -NoTypeInformation\"";

    @Scheduled(cron = "${logging.performance.cron.interval.processPerf}")
    public void firePerformanceLogging() {
        log.debug("Firing process performance log");
        logPerformance();
    }

    @Override
    protected String getAppenderName() {
        return "FILE_PROCESS_PERF";
    }

    @Override
    protected boolean isDataLine(int lineNumber) {
        // Lines up to and including line 1 are not treated as data
        return lineNumber > 1;
    }

    @Override
    public String getPerformanceInternal() {
        return ExecUtil.execute(new String[]{"C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe", CPU_MEM_STAT_CMD});
    }
}
