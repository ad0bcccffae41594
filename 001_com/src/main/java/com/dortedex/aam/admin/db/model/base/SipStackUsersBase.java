/*
 * Bean of the sip_stack_users columns with Lombok accessors. Which columns matter depends on type:
 * an AOR uses userinfo, while an ACCOUNT uses the proxy, registrar, registration and keepalive
 * columns and secclientid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sip_stack_users: a user of a SIP server (port = the server's virtaddr). type is a
 * SipStackEUserType code: an AOR is a SIP client (userinfo is its user id), an ACCOUNT is a trunk
 * to a remote proxy (proxysrvId) and optional registrar (registrarsrvId), with credentials in
 * sec_user_clients (secclientid). Transports are SipEMsgTransport codes, keepaliveMode a
 * SipStackEKeepAliveMode code.
 */
@Getter
@Setter
@ToString
public class SipStackUsersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Raw code with no enum accessor here.
     */
    protected Integer type;

    protected Integer port;

    protected String descr;

    protected String userinfo;

    /**
     * Primitive flags, like accountDefault and registrationEnable, so they are false on a new
     * object.
     */
    protected boolean disabled;

    protected boolean accountDefault;

    protected String accountname;

    /**
     * Id of a sip_stack_remote_servers row; proxysrvTransport picks which of its ports is used.
     */
    protected Integer proxysrvId;

    protected Integer proxysrvTransport;

    /**
     * Integer, so it can be null when the account has no registrar.
     */
    protected Integer registrarsrvId;

    protected Integer registrarsrvTransport;

    protected boolean registrationEnable;

    /**
     * Used when registrationEnable is true; this class sets no units or range.
     */
    protected Integer registrationExpiry;

    protected Integer registrationRetrytout;

    protected Integer keepaliveMode;

    protected Integer keepaliveTout;

    /**
     * Id of the sec_user_clients row holding the account's login and password.
     */
    protected Integer secclientid;
}
