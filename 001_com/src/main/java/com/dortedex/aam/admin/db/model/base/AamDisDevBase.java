package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*
 * This is base class for discovery device record entity.
 */
@ToString
@Getter
@Setter
public class AamDisDevBase {

    /**
     * Declared before id but not annotated, so this is an ordinary field and id alone is the key.
     * Lombok's ToString prints fields in declaration order, so stringid comes first.
     */
    protected String stringid;

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * \Firmware version
     */
    protected String fwversion;
    /**
     * \Ip address of discoveried device
     */
    protected String ipaddr;
    /**
     * \model name of device
     */
    protected String productname;
    /**
     * \Type id (dante, milan)
     */
    protected Integer type;
    /**
     * \Status of device
     */
    protected Integer status;
    /**
     * \Transport
     */
    protected Integer transport;
    /**
     * Device Power status
     */
    protected Integer powerstatus;
    /**
     * PTP Device Status
     */
    protected Integer ptpstatus;
    /**
     * Sync status
     */
    protected Integer syncstatus;
}
