/*
 * Declares the log archive download as raw bytes, which can fail with an I/O error, and a read of
 * its status.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;

import java.io.IOException;

/**
 * Download of the log archive.
 */
public interface LogService {

    byte[] download() throws IOException;

    DownloadStatusJson getDownloadStatus();
}
