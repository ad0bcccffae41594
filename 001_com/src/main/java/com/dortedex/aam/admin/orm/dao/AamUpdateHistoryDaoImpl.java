/*
 * Stores and reads update-history records through one mapper relation aliased auh, passing the
 * injected data-source configuration on every call. Records can be saved one at a time, loaded all
 * at once, or filtered to a time window.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUpdateHistory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamUpdateHistoryDaoImpl implements AamUpdateHistoryDao {
    private final DSConf dsConf;
    private final Relation<AamUpdateHistory> relation = new Relation<>(AamUpdateHistory.class).withAlias("auh");

    public AamUpdateHistoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamUpdateHistory aamUpdateHistory) {
        relation.save(dsConf, aamUpdateHistory);
    }

    @Override
    public List<AamUpdateHistory> list(LocalDateTime from,LocalDateTime to) {
        // Both bounds are inclusive, so a record stamped exactly at from or to is returned; auh in
        // the SQL must match the relation alias.
        return relation.selectMany(dsConf, "where :from <= auh.time and auh.time <= :to",
                Map.of("from",from,"to",to));
    }

    @Override
    public List<AamUpdateHistory> getAll() {
        return relation.loadManyAll(dsConf);
    }
}
