package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.PortJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.List;

/**
 * Port suggestions and clash checks over the ports in use: those configured for SIP servers, SIP
 * media, RTP sources, the message bus and multicast props, and those the engine reports as used
 * (net_ip_port_stat). UDP transports use IP protocol UDP, every other transport TCP.
 */
public interface PortFuncDao {
    /**
     * The lowest UDP port of the net port range (net_addr_range of type PORT) that is not in use.
     */
    PortJson suggestNetUDPPort();

    /**
     * The lowest port from which range consecutive ports (one when range is null) are free for the
     * protocol, searching from the usual port of the owner (5060 for SIP, 5061 for SIP_TLS, else
     * 1024).
     */
    PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range);

    /**
     * Uses of the ports port to port + range - 1 with the protocol by anything other than the
     * owner itself (portOwner with ownerId).
     */
    List<ClashPortJson> getClashPorts(SipEMsgTransport protocol, Integer ownerId, NetspkEAamPortOwner portOwner,
                                      Integer port, Integer range);
}
