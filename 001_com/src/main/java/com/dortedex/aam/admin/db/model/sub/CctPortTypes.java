/*
 * Plain holder that pairs a port type's name with the id of its cct_properties row; no association
 * here loads that row.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_port_types: a named type of telephony port with its own cct_properties row.
 */
@Getter
@Setter
@ToString
public class CctPortTypes {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    protected Integer propertiesid;
}
