/*
 * Row bean of aam_dev_accessory_control with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_dev_accessory_control: one control (function key) of an accessory. type is a
 * NetspkEAamControlType code; targettype and targetid name what the control triggers.
 */
@Getter
@Setter
@ToString
public class AamDevAccessoryControl {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Accessory that owns the control; AamDevAccessory.controls collects the rows by this column.
     */
    protected Integer accessoryid;

    /**
     * Number of the control on the accessory, from 1.
     */
    protected Integer controlid;

    protected String name;

    /**
     * Boolean, so it may be null besides true or false.
     */
    protected Boolean enable;

    protected Integer type;

    /**
     * Together with targetid, names the target as a type code plus an id; there is no enum
     * accessor here.
     */
    protected Integer targettype;

    protected Integer targetid;
}
