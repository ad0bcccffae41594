/*
 * Reads the newest screening history row through a mapper relation bound to the history model. The
 * data source config is injected by Spring, and the relation is built once and reused for every
 * call.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevScreeningHistory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AamDevScreeningHistoryDaoImpl implements AamDevScreeningHistoryDao {

    @Autowired
    private DSConf dsConf;
    private final Relation<AamDevScreeningHistory> relation = new Relation<>(AamDevScreeningHistory.class);

    public Optional<AamDevScreeningHistory> getLatest() {
        // Orders by id descending and keeps one row, so the newest record is the one with the
        // highest id; an empty table gives no row, which the Optional return allows for.
        String query = "ORDER by id DESC LIMIT 1";
        return relation.selectOneOpt(dsConf, query, Map.of());
    }
    
}
