/*
 * Maps one sip_stack_cfg row for the mapper, keyed by an identity id. Numeric fields hold enum
 * codes and the ids of other tables, and the sub class adds the port association and an enum
 * setter for the type.
 */
package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sip_stack_cfg: configuration of a SIP stack (a SIP server) on a port.
 */
@Getter
@Setter
@ToString
public class SipStackCfgBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Port (ps_virt_addr) the stack runs on
     */
    protected Integer port;
    /**
     * Configuration type code, see SipStackECfgType
     */
    protected Integer type;
    /**
     * Digest realm (sec_digest_realms)
     */
    protected Integer realmid;
    /**
     * Local domain name
     */
    protected String localdomainname;
    /**
     * Whether clients must authenticate
     */
    protected Boolean authrequired;
    /**
     * Each transport has its own enable flag and port. The tcp, udp and tls pairs are independent
     * of each other and boxed, so unset ones stay null.
     */
    protected Boolean tcpEnable;
    protected Integer tcpPort;
    protected Boolean udpEnable;
    protected Integer udpPort;
    protected Boolean tlsEnable;
    protected Integer tlsPort;
    /**
     * Minimal TLS protocol code, see Cdri3ENetTlsFltProtocol
     */
    protected Integer tlsMinprotocol;
    /**
     * TLS certificate (x509_certs)
     */
    protected Integer tlsCertid;
    protected Integer tlsPeerverify;
    /**
     * SRTP mode code, see SwESdpSecurityMode
     */
    protected Integer sdpSrtpmode;
    /**
     * Registration expiry bounds in seconds
     */
    protected Integer registrarMinexpiry;
    /**
     * Upper expiry bound, in seconds; a minimum above it is the case that REGISTRAR_EXPIRE_INVALID
     * reports. Unlike the boxed flags, ipfilterenable below is primitive and reads false, never
     * null.
     */
    protected Integer registrarMaxexpiry;
    /**
     * Maximal call duration in milliseconds
     */
    protected Integer activeTout;
    /**
     * Whether the IP filter guards the stack
     */
    protected boolean ipfilterenable;
    /**
     * Time after which a ban of an attacker is relaxed, in milliseconds
     */
    protected Integer ipfilterrelaxtout;
}
