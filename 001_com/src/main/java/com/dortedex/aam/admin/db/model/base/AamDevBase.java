/*
 * Bean of the aam_dev columns, read and written by nnmapper, with Lombok accessors. The device's
 * id comes from the database. Its other integer columns point at the site and, for SIP
 * microphones, the SIP user row.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_dev: a device assigned to a site. stringid holds the MAC address and matches
 * aam_dis_dev.stringid of the discovered device.
 */
@Getter
@Setter
@ToString
public class AamDevBase {

    /**
     * IDENTITY: the database assigns the value on insert.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;

    /**
     * MAC address of the device.
     */
    protected String stringid;

    protected Integer siteid;

    protected String name;

    /**
     * A raw integer code; this class has no enum accessor for it.
     */
    protected Integer type;

    /**
     * Boolean, so it can hold null besides true and false. Callers that unbox it must handle the
     * null case.
     */
    protected Boolean enable;

    /**
     * True for the site's own (leader) device, which is left out of device lists.
     */
    protected Boolean leader;

    /**
     * sip_stack_users row of a SIP microphone, null for other devices.
     */
    protected Integer sipuserid;
}
