/*
 * Loads an owner's address container with its ranges in one query. The Relation is aliased nac and
 * joins NetAddrRange as a to-many child aliased nar, and the query fragment filters by owner type
 * and owner id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NetAddrContainerDaoImpl implements NetAddrContainerDao {

    private final DSConf dsConf;

    private final Relation<NetAddrContainer> relation = new Relation<>(NetAddrContainer.class).withAlias("nac")
            .withJoins(new ToMany<>(NetAddrRange.class).withAlias("nar"));

    public NetAddrContainerDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public NetAddrContainer getNetAddrContainer(int ownerType, Integer ownerId) {
        // The aliases nac and nar set on the relation must match this fragment. The left join
        // keeps a container with no ranges findable, ordering by nar.id gives the ranges in id
        // order, and Map.of throws NullPointerException on a null ownerId.
        return relation.selectOne(dsConf, "left join net_addr_range nar on nar.containerid = nac.id " +
                        "where nac.ownertype = :ownertype and nac.ownerid = :ownerid order by nar.id",
                Map.of("ownertype", ownerType, "ownerid", ownerId));
    }
}
