/*
 * Declares suggesting a free port for a transport, owner kind and range, checking a chosen port
 * for an owner id, and suggesting the set of SIP server ports.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.api.json.SipServerPortsJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

/**
 * Suggests and checks IP ports for new listeners.
 */
public interface PortService {

    PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range);

    void checkPort(SipEMsgTransport protocol, Integer ownerId, Integer port, NetspkEAamPortOwner portOwner, Integer range);

    SipServerPortsJson suggestSipServerPorts();
}
