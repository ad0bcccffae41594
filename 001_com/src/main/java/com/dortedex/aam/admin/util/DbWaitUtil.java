/*
 * Blocks a caller until the engine has handled a port statistics request, by combining a monitor
 * wait with polling of aam_maintenance. The DAO sits in a static field set by the Spring-built
 * instance, so every instance shares it and works only after that bean exists.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.notification.MaintenanceNotificationProducer;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Waits for the engine to finish a command written to aam_maintenance. The engine sets the
 * command's state back to IDLE when it is done, and MaintenanceNotificationProducer then deletes
 * the row and wakes waiters; the table is polled as well, so a missed wake-up only costs one poll
 * interval. Instances made with new use the DAO that Spring gave the bean of this class.
 */
@Slf4j
@Component
public class DbWaitUtil {

    /**
     * Maintenance command that asks the engine to refresh the used IP ports (net_ip_port_stat).
     */
    private static final int NETSTAT_COMMAND = 12;

    /**
     * Longest single wait before the table is read again.
     */
    private static final long POLL_MILLIS = 250;

    /**
     * Total time waitForNetstat waits before giving up.
     */
    private static final long TIMEOUT_MILLIS = 10_000;

    private static AamMaintenanceDao maintenanceDao;

    public DbWaitUtil() {
        // uses the DAO of the Spring bean
    }

    @Autowired
    public DbWaitUtil(AamMaintenanceDao aamMaintenanceDao) {
        setMaintenanceDao(aamMaintenanceDao);
    }

    private static synchronized void setMaintenanceDao(AamMaintenanceDao aamMaintenanceDao) {
        maintenanceDao = aamMaintenanceDao;
    }

    /**
     * Returns once no port statistics command is pending any more, or after the timeout (logged).
     */
    public void waitForNetstat() throws InterruptedException {
        // The deadline is fixed once, so repeated wake-ups do not extend the total wait.
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (isPending(NETSTAT_COMMAND)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                log.warn("The engine did not answer maintenance command {} within {} ms", NETSTAT_COMMAND, TIMEOUT_MILLIS);
                return;
            }
            synchronized (MaintenanceNotificationProducer.portsMonitor) {
                // Waiting at most the time left keeps the loop from overshooting: with 100 ms left
                // it waits 100 ms, not 250; wait needs the monitor, hence the synchronized block.
                MaintenanceNotificationProducer.portsMonitor.wait(Math.min(POLL_MILLIS, left));
            }
        }
    }

    private boolean isPending(int command) {
        // Fails fast when no Spring bean has set the DAO yet.
        if (maintenanceDao == null) {
            throw new IllegalStateException("DbWaitUtil is used before Spring created its bean");
        }
        List<AamMaintenance> rows = maintenanceDao.getAll();
        // Every poll reads all rows; a row counts as pending when its command matches and its
        // state is missing or anything but IDLE.
        return rows.stream().anyMatch(row -> row.getCommand() != null && row.getCommand() == command
                && (row.getState() == null || row.getState() != NetspkEAamCommandState.IDLE.getCode()));
    }
}
