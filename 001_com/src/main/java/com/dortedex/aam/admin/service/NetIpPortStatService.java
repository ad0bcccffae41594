/*
 * Declares reading the used IP ports as IpPortStatJson entries, refreshing them, and a check whose
 * wait can be interrupted.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.IpPortStatJson;

import java.util.List;

/**
 * IP ports used by the engine and by the configuration.
 */
public interface NetIpPortStatService {

    List<IpPortStatJson> getUsedPorts();

    void updateUsedPorts();

    void checkIpPortCommandAndWait() throws InterruptedException;
}
