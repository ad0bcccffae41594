/*
 * Reads AamSessionHistory rows with their device source joined in, through one shared Relation
 * whose aliases assh and ads match APPEND_SQL, and saves them through a join-free Relation. Each
 * query appends its own where clause to the same join text.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.base.AamSessionHistory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamSessionHistoryDaoImpl implements AamSessionHistoryDao {

    private final DSConf dsConf;
    /**
     * Left join, so history rows whose source row is missing are still returned.
     */
    private static final String APPEND_SQL = "left join aam_dev_source ads on assh.sourceid=ads.id";

    private final Relation<AamSessionHistory> relation = new Relation<>(AamSessionHistory.class)
            .withAlias("assh")
            .withJoins(
                    new ToOnePrim<>(AamDevSource.class)
                            .withAlias("ads")
            );

    public AamSessionHistoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamSessionHistory> getAll() {
        return relation.selectMany(dsConf, APPEND_SQL);
    }

    @Override
    public AamSessionHistory get(Integer id) {
        String appendSql = APPEND_SQL + " where assh.id=:id";
        // Map.of rejects nulls, so a null id throws before the query runs.
        return relation.selectOne(dsConf, appendSql, Map.of("id", id));
    }

    @Override
    public List<AamSessionHistory> list(LocalDateTime from, LocalDateTime to) {
        // Both bounds are inclusive: from 10:00 to 11:00 returns a row that begins exactly at
        // 11:00. Map.of requires both bounds to be non-null.
        String appendSql = APPEND_SQL + " where :from <= assh.begintime and assh.begintime <= :to";
        return relation.selectMany(dsConf, appendSql, Map.of("from", from, "to", to));
    }

    @Override
    public void save(AamSessionHistory aamSessionHistory) {
        Relation<AamSessionHistory> simpleRelation = new Relation<>(AamSessionHistory.class);
        simpleRelation.save(dsConf, aamSessionHistory);
    }
}
