/*
 * Plain holder of one routing entry. prefixnum is kept as a String, so leading zeros survive, and
 * dest_type decides what kind of row dest_id refers to.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_routers_number: a dialled number (prefixnum) routed to a destination, e.g. a cct_users
 * row (dest_type a CcEDestType code, dest_id its id).
 */
@Getter
@Setter
@ToString
public class CctRoutersNumber {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String prefixnum;

    protected Integer dest_type;

    protected Integer dest_id;
}
