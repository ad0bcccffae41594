/*
 * Declares reading the update-check status, changing how often checks run, and asking for an
 * immediate check.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AutoUpdatePatch;
import com.dortedex.aam.admin.api.json.AutoUpdateStatus;

/**
 * The automatic check for new software versions. The check itself is run by the updater, which
 * reads and answers the auto_updates row.
 */
public interface AutoUpdateService {

    AutoUpdateStatus getStatus();

    /**
     * Changes only the check period taken from the patch.
     */
    void patchPeriod(AutoUpdatePatch patch);

    /**
     * Asks the updater to check now and returns the status it reports.
     */
    AutoUpdateStatus checkNow();
}
