/*
 * Persists address ranges through a range Relation aliased nar. A second Relation over NetAddrHeap
 * is used only to clear a range's heap rows before the range itself is deleted.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrHeap;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NetAddrRangeDaoImpl implements NetAddrRangeDao {

    private final DSConf dsConf;

    private final Relation<NetAddrRange> relation = new Relation<>(NetAddrRange.class).withAlias("nar");
    private final Relation<NetAddrHeap> relationHeap = new Relation<>(NetAddrHeap.class);

    public NetAddrRangeDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public NetAddrRange loadByType(NetEAddrRangeType type) {
        // The subquery picks the lowest id of the type, so with several ranges of one type the
        // lowest-id one is returned; the type is bound by its code.
        return relation.selectOne(dsConf, "where nar.id = (select min(id) from net_addr_range where type = :type)",
                Map.of("type", type.getCode()));
    }

    @Override
    public void save(NetAddrRange netAddrRange) {
        relation.save(dsConf, netAddrRange);
    }

    @Override
    public void delete(Integer id) {
        // The heap rows refer to the range, so they go first.
        relationHeap.deleteManyByFields(dsConf, Map.of("rangeid", id));
        // A null id makes Map.of on the heap step throw NullPointerException before anything is
        // deleted.
        relation.deleteOneById(dsConf, id);
    }
}
