/*
 * Row bean of aam_global_prop. The proxy access setting is stored as a raw code and exposed as
 * NetEProxyAccess through a getter and a null-tolerant setter.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetEProxyAccess;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_global_prop, the single row of installation-wide settings: the installation UUID,
 * the first day of the week, the DNS-SD (Bonjour) advertising bits (dnsadv) and instance name,
 * and the web socket proxy settings (wsaccess a NetEProxyAccess code).
 */
@Getter
@Setter
@ToString
public class AamGlobalProp {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;

    /**
     * An integer day number; the range is not checked here.
     */
    protected Integer firstweekday;

    /**
     * A set of bits in one integer, so several advertising options can be combined.
     */
    protected Integer dnsadv;

    protected String dnsinstance;

    /**
     * The raw code behind getWsaccessEnum and setWsaccessEnum; wshost and wsport complete the
     * proxy settings.
     */
    protected Integer wsaccess;

    protected String wshost;

    protected Integer wsport;

    /**
     * Creates a converter on each call and maps the stored code to its enum constant.
     */
    public NetEProxyAccess getWsaccessEnum() {
        return new EnumConverterBase<>(NetEProxyAccess.class).convertToEntityAttribute(wsaccess);
    }

    /**
     * Null clears wsaccess; otherwise the enum's code is stored.
     */
    public void setWsaccessEnum(NetEProxyAccess access) {
        wsaccess = access == null ? null : access.getCode();
    }
}
