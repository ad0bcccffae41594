package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatus;

/**
 * Tells clients how the building of the log archive goes.
 */
public interface ReportService {

    /**
     * Publishes the status of the log archive download to the subscribers of /topic/report.
     */
    void reportStatus(DownloadStatus status);
}
