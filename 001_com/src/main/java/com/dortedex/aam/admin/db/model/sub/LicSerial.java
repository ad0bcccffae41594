/*
 * Plain holder of a machine serial record. Its id is PASSED, nodeid separately names the server
 * instance, and oem is a nullable Boolean.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of lic_serial: the machine serial of a server instance (nodeid) that licences are bound to,
 * its older forms (oldserial) and whether the machine is an OEM one.
 */
@Getter
@Setter
@ToString
public class LicSerial {

    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer nodeid;

    protected String serial;

    protected String oldserial;

    protected Boolean oem;
}
