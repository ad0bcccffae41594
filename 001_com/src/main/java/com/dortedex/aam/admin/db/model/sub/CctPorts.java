/*
 * Plain holder of a port's type id and properties id; its PASSED key ties the row to a virtual
 * port instead of a generated number.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_ports: the telephony side of a virtual port; the id is the port's virtaddr.
 */
@Getter
@Setter
@ToString
public class CctPorts {

    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer porttypeid;

    protected Integer propertiesid;
}
