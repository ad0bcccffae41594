/*
 * Lombok generates getters, setters and toString. base stays a String for both kinds of range, so
 * callers must parse it according to type before doing arithmetic with size.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of net_addr_range: a range of a container, from base (an IP address, or a port number as
 * text) for size addresses or ports; type is a NetEAddrRangeType code.
 */
@Getter
@Setter
@ToString
public class NetAddrRange {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer containerid;

    protected Integer type;

    protected String base;

    protected Integer size;
}
