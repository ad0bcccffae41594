/*
 * Implements virtual address storage on one mapper relation over PsVirtAddr; every method shares
 * that relation and the injected data source configuration. Methods that work by primary key
 * (load, delete) sit beside queries on the virtaddr column (findByVirt, listByVirts), so each
 * caller must pass the right kind of number.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.PsVirtAddr;
import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PsVirtAddrDaoImpl implements PsVirtAddrDao{

    private final DSConf dsConf;
    private final Relation<PsVirtAddr> relation = new Relation<>(PsVirtAddr.class).withNonInsertableNulls();

    public PsVirtAddrDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(PsVirtAddr psVirtAddr) {
        relation.save(dsConf, psVirtAddr);
    }

    @Override
    public Optional<PsVirtAddr> findByNameAndStack(String portTypeName, int psPortProtocolStackId) {

        // Name alone is not the lookup key; the stack id is matched as well.
        return NeedOneUtil.getOneOpt(relation.loadManyByFields(dsConf, Map.of("name", portTypeName, "stackid", psPortProtocolStackId)), PsVirtAddr.class);
    }

    @Override
    public void deleteByVirtaddr(Integer virtaddr) {
        // The virtaddr value is passed as the primary key, so this deletes the row whose id equals
        // it.
        relation.deleteOneById(dsConf, virtaddr);
    }

    @Override
    public PsVirtAddr loadPsVirt(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public Optional<PsVirtAddr> findByVirt(Integer id) {
        // Filters on the virtaddr column, unlike loadPsVirt, which looks up by primary key.
        return relation.selectOneOpt(dsConf, " where virtaddr = :id", Map.of("id", id));
    }

    @Override
    public List<PsVirtAddr> listByVirts(Set<Integer> ids) {
        // Every id in the set is bound into a single IN list.
        return relation.selectMany(dsConf, " where virtaddr in (:ids)", Map.of("ids", ids));
    }
}
