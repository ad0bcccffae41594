/*
 * Holds a telephony user's name, internal number and properties id, with the routing entry whose
 * dest_id holds this user's id. internalnumber is a String, so leading zeros are kept.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_users: a telephony user (a SIP client or a paging source) with its internal number;
 * propertiesid points at its cct_properties row.
 */
@Getter
@Setter
@ToString
public class CctUsers {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    protected String internalnumber;

    protected Integer propertiesid;

    /**
     * The number routed to this user (cct_routers_number with dest_type USER).
     */
    @Assoc(fkThere = "dest_id")
    private CctRoutersNumber cctRouterNumber;
}
