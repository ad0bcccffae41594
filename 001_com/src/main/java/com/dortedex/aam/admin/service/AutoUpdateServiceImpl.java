/*
 * Reports and drives the software update check through the single auto_updates row, which the
 * updater also reads and writes. getStatus and patchPeriod only read or write that row. checkNow
 * writes a request, then polls the row on the calling thread until an answer appears or ten
 * seconds pass. Because the row may not exist yet, each path either creates it with defaults or
 * treats its absence as NOT_CHECKED_YET.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;
import com.dortedex.aam.admin.db.model.sub.AutoUpdates;
import com.dortedex.aam.admin.orm.dao.AutoUpdateDao;

import cz.nn.netspeaker.common.gen.enums.AutoUpdateEPeriod;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEStatus;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The state lives in the single auto_updates row. A check is requested by setting its status back
 * to NOT_CHECKED_YET; the updater then checks and writes the result (ACTUAL, DOWNLOADING,
 * UPDATE_READY or ERROR) into the row, which is polled for it.
 */
@Slf4j
@Service
public class AutoUpdateServiceImpl implements AutoUpdateService {

    /**
     * This is the pause between reads of the row while waiting; with the 10 s timeout, that allows
     * at most about 40 reads after the first one.
     */
    private static final long POLL_MILLIS = 250;

    private static final long ANSWER_TIMEOUT_MILLIS = 10_000;

    private final AutoUpdateDao autoUpdateDao;

    public AutoUpdateServiceImpl(AutoUpdateDao autoUpdateDao) {
        this.autoUpdateDao = autoUpdateDao;
    }

    /**
     * Without a state row nothing was checked yet and no period is set.
     */
    @Override
    public AutoUpdateStatus getStatus() {
        return toStatus(autoUpdateDao.getAutoUpdate());
    }

    /**
     * Stores the new period, creating the state row when there is none.
     */
    @Override
    public void patchPeriod(AutoUpdatePatch patch) {
        AutoUpdates autoUpdates = autoUpdateDao.getAutoUpdate();
        if (autoUpdates == null) {
            autoUpdates = new AutoUpdates();
            // A row created only to hold the period starts as NOT_CHECKED_YET, so reading it back
            // gives the same status that getStatus reports for a missing row.
            autoUpdates.setStatus(AutoUpdateEStatus.NOT_CHECKED_YET.getCode());
        }
        autoUpdates.setPeriodEnum(patch.getPeriod());
        autoUpdateDao.save(autoUpdates);
        log.info("Auto update period set to {}", patch.getPeriod());
    }

    /**
     * Waits up to 10 s for the updater's answer; without one the status still reads
     * NOT_CHECKED_YET. A new state row gets the period NEVER.
     */
    @Override
    public AutoUpdateStatus checkNow() {
        AutoUpdates autoUpdates = autoUpdateDao.getAutoUpdate();
        if (autoUpdates == null) {
            autoUpdates = new AutoUpdates();
            autoUpdates.setPeriodEnum(AutoUpdateEPeriod.NEVER);
        }
        // The status is reset even when the row already holds a result, because the reset is the
        // request that makes the updater run a new check.
        autoUpdates.setStatus(AutoUpdateEStatus.NOT_CHECKED_YET.getCode());
        autoUpdateDao.save(autoUpdates);
        log.info("Auto update check requested");

        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
        AutoUpdates current = autoUpdateDao.getAutoUpdate();
        // The loop stops once the status leaves NOT_CHECKED_YET, the row disappears, or the
        // deadline passes. The deadline is checked before each sleep, so the wait can run past it
        // by up to one poll interval.
        while (current != null && current.getStatusEnum() == AutoUpdateEStatus.NOT_CHECKED_YET
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and returns whatever status was last
                // read.
                Thread.currentThread().interrupt();
                break;
            }
            current = autoUpdateDao.getAutoUpdate();
        }
        if (current != null && current.getStatusEnum() == AutoUpdateEStatus.NOT_CHECKED_YET) {
            log.warn("The updater did not answer the check within {} ms", ANSWER_TIMEOUT_MILLIS);
        }
        return toStatus(current);
    }

    private AutoUpdateStatus toStatus(AutoUpdates autoUpdates) {
        AutoUpdateStatus status = new AutoUpdateStatus();
        if (autoUpdates == null) {
            status.setStatus(AutoUpdateEStatus.NOT_CHECKED_YET);
            return status;
        }
        status.setStatus(autoUpdates.getStatusEnum());
        status.setPeriod(autoUpdates.getPeriodEnum());
        return status;
    }
}
