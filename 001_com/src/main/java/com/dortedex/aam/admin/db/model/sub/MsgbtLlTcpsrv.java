/*
 * Plain holder of a channel's TCP server settings under a PASSED id, which must equal the
 * channel's id for MsgbtChan to find it.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of msgbt_ll_tcpsrv: the TCP server transport of a message bus channel (same id as the
 * channel): its port and, with TLS on, the certificate.
 */
@Getter
@Setter
@ToString
public class MsgbtLlTcpsrv {

    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer cfg_port;

    protected Boolean cfg_tls_on;

    protected Integer cfg_tls_certid;
}
