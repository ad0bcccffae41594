/*
 * Plain holder of one properties row. outdestType and outdestId form a single out-destination, so
 * change them together.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_properties: call-control properties of a port, port type, station or user; the
 * out-destination (outdestType, outdestId) is where outgoing calls go.
 */
@Getter
@Setter
@ToString
public class CctProperties {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer outdestType;

    protected Integer outdestId;
}
