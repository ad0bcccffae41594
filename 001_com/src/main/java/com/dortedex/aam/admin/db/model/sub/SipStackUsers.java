/*
 * Extends the base row with three associations that nnmapper fills and with enum views of four
 * integer code columns. Each enum getter builds a fresh EnumConverterBase to decode its column.
 * Each enum setter writes the constant's code back, or null for a null argument. The raw column
 * and its enum view therefore always read and write the same field.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackUsersBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;
import cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of sip_stack_users with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SipStackUsers extends SipStackUsersBase {

    /**
     * The login of the user: sec_users with owner_type SIP_STACK_USER and owner_id = this id.
     */
    @Assoc(fkThere = "owner_id")
    private SecUsers secUser;

    /**
     * Going by the secUser association above, fkThere names the column in the other table: this is
     * the CctStations row whose owner_terminalid equals this user's id.
     */
    @Assoc(fkThere = "owner_terminalid")
    private CctStations cctStation;

    /**
     * The current registration of a client, if any.
     */
    @Assoc(fkThere = "userid")
    private SipStackRegistrar sipStackRegistrar;

    public SipStackEUserType getTypeEnum() {
        return new EnumConverterBase<>(SipStackEUserType.class).convertToEntityAttribute(type);
    }

    /**
     * A null argument clears the column instead of failing, and the three setters below follow the
     * same rule.
     */
    public void setTypeEnum(SipStackEUserType typeEnum) {
        type = typeEnum == null ? null : typeEnum.getCode();
    }

    public SipStackEKeepAliveMode getKeepaliveModeEnum() {
        return new EnumConverterBase<>(SipStackEKeepAliveMode.class).convertToEntityAttribute(keepaliveMode);
    }

    public void setKeepaliveModeEnum(SipStackEKeepAliveMode mode) {
        keepaliveMode = mode == null ? null : mode.getCode();
    }

    /**
     * The proxy and registrar transports share the SipEMsgTransport type but live in separate
     * columns, so setting one leaves the other unchanged.
     */
    public SipEMsgTransport getProxysrvTransportEnum() {
        return new EnumConverterBase<>(SipEMsgTransport.class).convertToEntityAttribute(proxysrvTransport);
    }

    public void setProxysrvTransportEnum(SipEMsgTransport transport) {
        proxysrvTransport = transport == null ? null : transport.getCode();
    }

    public SipEMsgTransport getRegistrarsrvTransportEnum() {
        return new EnumConverterBase<>(SipEMsgTransport.class).convertToEntityAttribute(registrarsrvTransport);
    }

    public void setRegistrarsrvTransportEnum(SipEMsgTransport transport) {
        registrarsrvTransport = transport == null ? null : transport.getCode();
    }
}
