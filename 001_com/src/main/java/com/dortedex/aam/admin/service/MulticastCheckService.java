/*
 * Declares network diagnostic operations: reading results, starting a scan for a duration,
 * stopping it, and downloading output as bytes.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck.NetworkDiagnosticJson;

import java.io.IOException;

public interface MulticastCheckService {
    NetworkDiagnosticJson getNetDiagnostics();

    void startScan(int duration);

    void stopScan();

    byte[] download() throws IOException;
}
