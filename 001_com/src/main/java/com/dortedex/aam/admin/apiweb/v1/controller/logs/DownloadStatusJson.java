/*
 * Wraps the enum as {"status": ...}; with no constructor or default value, status stays null until
 * set.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.logs;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * State of the log download.
 */
@Getter
@Setter
public class DownloadStatusJson {

    @Schema(example = "READY", description = "READY when logs can be downloaded, IN_PROGRESS while a download is being prepared")
    private DownloadStatus status;
}
