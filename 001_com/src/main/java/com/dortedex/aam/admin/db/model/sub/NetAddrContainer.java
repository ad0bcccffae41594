/*
 * Holds an owned pool of ranges, with the NetAddrRange rows whose containerid holds this id.
 * ownertype and ownerid together name the owner, so they are set as a pair.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of net_addr_container: a pool of address or port ranges owned by an object (ownertype a
 * NetEAddrContainerOwnerType code, ownerid e.g. the site's prop).
 */
@Getter
@Setter
@ToString
public class NetAddrContainer {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer ownertype;

    protected Integer ownerid;

    @Assoc(fkThere = "containerid")
    private List<NetAddrRange> ranges;
}
