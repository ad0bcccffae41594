/*
 * Bean of the sip_stack_remote_servers columns with Lombok accessors. SIP user rows refer to it
 * through proxysrvId and registrarsrvId.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sip_stack_remote_servers: a remote SIP server (proxy or registrar of a trunk): its
 * address and its UDP and TCP ports.
 */
@Getter
@Setter
@ToString
public class SipStackRemoteServersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * The server's address.
     */
    protected String sPadr;

    /**
     * The UDP and TCP ports are kept as separate columns; the transport chosen on the SIP user row
     * decides which one applies.
     */
    protected Integer sParsUdpPort;

    protected Integer sParsTcpPort;
}
