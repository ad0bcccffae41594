/*
 * Two-state enum written by constant name in DownloadStatusJson.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.logs;

/**
 * State of the log download: READY when no log archive is being made, IN_PROGRESS while one is.
 */
public enum DownloadStatus {
    READY, IN_PROGRESS
}
